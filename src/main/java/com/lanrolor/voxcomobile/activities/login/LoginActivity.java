package com.lanrolor.voxcomobile.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.lifecycle.Instance;

/**
 * The launcher. Sets the app up for this process, then opens the main screen for a user already
 * logged in, or shows the login form with server URL, user name and password.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mServerUrl;
    private EditText mUsername;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every start of this screen, so a new process is set up before Instance.check
        // lets the other screens through.
        LanrolorApi.init(getApplicationContext(), getString(R.string.versionName));
        Instance.initialize();

        if (LanrolorApi.isLoggedIn(this)) {
            openMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);
        mServerUrl = (EditText) findViewById(R.id.login_server_url);
        mUsername = (EditText) findViewById(R.id.login_username);
        mPassword = (EditText) findViewById(R.id.login_password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mMessage = (TextView) findViewById(R.id.login_message);

        mServerUrl.setText(LanrolorSettings.getServerUrl(this));
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String serverUrl = mServerUrl.getText().toString().trim();
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();

        // The password may be empty: LoginService logs in accounts without one.
        if (serverUrl.isEmpty() || username.isEmpty()) {
            mMessage.setText(R.string.login_error_empty_fields);
            return;
        }

        mMessage.setText("");
        mLoginButton.setEnabled(false);
        // LoginService builds its requests from the stored server URL.
        LanrolorSettings.setServerUrl(this, serverUrl);
        // LoginService settles its promise on the UI thread (DeferredFactory.createUI), and
        // LanrolorApi.login settles from those callbacks, so these run on the UI thread too.
        LanrolorApi.login(this, username, password).done(success -> {
            if (success) {
                openMainActivity();
            } else {
                mLoginButton.setEnabled(true);
                mMessage.setText(R.string.login_error_wrong_credentials);
            }
        }).fail(e -> {
            mLoginButton.setEnabled(true);
            // A reply other than 200, 303, 401 or 403 rejects with its status and reason.
            if (e != null && e.getMessage() != null) {
                mMessage.setText(getString(R.string.login_error_failed, e.getMessage()));
            } else {
                mMessage.setText(R.string.login_error_failed_no_reason);
            }
        });
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
