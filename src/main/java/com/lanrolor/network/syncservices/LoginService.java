package com.lanrolor.network.syncservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrolor.LanrolorSettings;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.LoginDTO;
import com.lanrolor.network.RestClient;
import com.lanrolor.utils.Connectivity;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.PBKDF2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Service responsible for handling user authentication.
 * This service manages both online login with the backend and offline authentication
 * using locally stored credentials.
 */
public class LoginService {
    public final String TAG = LoginService.class.getSimpleName();

    /**
     * Attempts to log in a user with the provided credentials.
     * Tries offline authentication first when no network is available, otherwise
     * authenticates with the backend and falls back to offline authentication on failure.
     *
     * @param context  The context
     * @param username User's login username
     * @param password User's password (can be empty for accounts without password)
     * @return Promise with String result codes ("successonline", "successoffline",
     * "wrongpassword", or "redirect=<url>") or Exception on failure
     */
    public Promise<String, Exception, Object> login(final Context context, final String username, final String password) {
        // The work runs on a new thread so the caller isn't blocked, including the PBKDF2 hashing
        // in offlineLogin.
        final Deferred<String, Exception, Object> deferred = DeferredFactory.createUI();
        Thread t = new Thread() {
            @Override
            public void run() {
                RestClient client = RestClient.getDefault(context);

                // Try offline login if no network connection is available
                if (!Connectivity.isNetworkAvailable(context)) {
                    // Without a network, a failed offline check still falls through to the online
                    // attempt.
                    if (offlineLogin(context, username, password)) {
                        deferred.resolve("successoffline");
                        return;
                    }
                }

                // Attempt online authentication; the credentials go in the form body, not the URL
                client.builder().
                        action("offline/authentication/user").
                        asAnonymous().
                        post(new FormBody.Builder().add("username", username).add("password", password).build()).
                        always(new AlwaysCallback<Response, IOException>() {
                            @Override
                            public void onAlways(Promise.State state, Response response, IOException e) {
                                // A response code is read only after the state is checked as
                                // RESOLVED.
                                try {
                                    // Handle wrong password (401/403 status codes)
                                    if (state == Promise.State.RESOLVED && Arrays.asList(401, 403).contains(response.code())) {
                                        response.body().close();
                                        deferred.resolve("wrongpassword");
                                        return;
                                    }
                                    // Handle redirect response (303 status code)
                                    else if (state == Promise.State.RESOLVED && response.code() == 303) {
                                        // If the Location header is absent, the result is
                                        // "redirect=null".
                                        String location = response.header("Location");
                                        response.body().close();
                                        deferred.resolve("redirect=" + location);
                                        return;
                                    } else if (state != Promise.State.RESOLVED || response.code() != 200) {
                                        // Fall back to offline login if online attempt fails
                                        if (offlineLogin(context, username, password)) {
                                            deferred.resolve("successoffline");
                                        } else {
                                            if (response.body() != null) {
                                                response.body().close();
                                            }
                                            // A transport exception is preferred over one built
                                            // from the HTTP response.
                                            deferred.reject(e != null ? e : HttpUtils.generateException(response));
                                        }
                                    } else {
                                        // Handle successful online login
                                        final ResponseBody body = response.body();
                                        String json = body.string();
                                        body.close();
                                        LoginDTO userInfo = GsonFactory.create().fromJson(json, LoginDTO.class);

                                        // Save user credentials and information
                                        saveLoginInfo(context, userInfo, password);

                                        deferred.resolve("successonline");
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    // The request's own exception, if any, is preferred over the
                                    // one caught here.
                                    deferred.reject(e != null ? e : exc);
                                }
                            }
                        });
            }
        };
        t.start();
        return deferred.promise();
    }

    /**
     * Attempts to authenticate a user using locally stored credentials.
     * Used when no network connection is available or the online login fails.
     *
     * @param context  The context
     * @param username User's login username
     * @param password User's password to verify against stored hash
     * @return True if offline authentication was successful, false otherwise
     */
    private boolean offlineLogin(Context context, String username, String password) {
        // Handle empty password (used for accounts without password)
        if (password.isEmpty())
            password = "nopassword";

        // Get stored credentials for the username
        SharedPreferences settings = LanrolorSettings.getUserPreferences(context, username.toLowerCase());
        String existingHash = LanrolorSettings.HASH.getString(settings);
        String salt = LanrolorSettings.SALT.getString(settings);

        // Verify that we have stored credentials to check against
        if (!existingHash.isEmpty() && !salt.isEmpty()) {
            // Generate hash with the same parameters used during account creation
            int iterations = PBKDF2.getIterations(existingHash);
            String hash = PBKDF2.hash(password, salt, iterations);
            if (hash == null)
                return false;

            // Compare generated hash with stored hash
            boolean check = hash.equals(existingHash);

            // If authentication successful, set the current username
            if (check) {
                // The current username is set only when the hashes match.
                LanrolorSettings.setUsername(context, username.toLowerCase());
            }
            return check;
        }
        return false;
    }

    /**
     * Stores user login information after successful authentication.
     * This includes user personal details, authentication token, and password hash for offline login.
     *
     * @param context      The context
     * @param loginDTO     Contains user information and authentication token from the backend
     * @param passwordText User's password to be hashed for offline login
     */
    private void saveLoginInfo(Context context, LoginDTO loginDTO, String passwordText) {
        // This must match the mapping in offlineLogin, or offline verification of password-less
        // accounts fails.
        if (passwordText.isEmpty())
            passwordText = "nopassword";

        // Store username and current login timestamp
        LanrolorSettings.setUsername(context, loginDTO.userName.toLowerCase());
        LanrolorSettings.LOGINTIME.set(context, new Date());

        // Store authentication information
        LanrolorSettings.ACCESSTOKEN.set(context, loginDTO.token);
        LanrolorSettings.USERID.set(context, loginDTO.id);
        LanrolorSettings.FIRSTNAME.set(context, loginDTO.firstName);
        LanrolorSettings.LASTNAME.set(context, loginDTO.lastName);

        // Generate and store password hash and salt for offline login
        String salt = PBKDF2.generateSalt();
        String hash = PBKDF2.hash(passwordText, salt);
        LanrolorSettings.HASH.set(context, hash);
        LanrolorSettings.SALT.set(context, salt);
    }
}
