/*
 * Sends HTTP requests through one shared OkHttp client and reports each result as a jdeferred
 * promise. A RestClient holds the server base URL from settings and a context for header values.
 * Its inner Builder collects a URL, a timeout and whether to authenticate; the verb methods then
 * turn an optional body into a request body, add the standard headers and hand the request to
 * execute. execute enqueues the call, and the callback resolves the promise with any received
 * response whatever its status code, or rejects it on a transport failure; only download checks
 * for 200 and writes the body to a file.
 */
package com.lanrolor.network;

import android.content.Context;
import android.os.Build;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.dto.DeviceDTO;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class RestClient {

    /**
     * Only the first client build uses the connect timeout it is given; reads and writes use this
     * value.
     */
    public static final int READWRITE_TIMEOUT_SECONDS = 2 * 60;
    public static final int TIMEOUT_SECONDS = 2 * 60;

    private final static String TAG = RestClient.class.getSimpleName();
    /**
     * Captures everything up to and including the password= parameter of the offline user
     * authentication route, so protectUrl can mask the value after it in logs.
     */
    private static final String protectedRegex = "^(.*\\/offline\\/authentication\\/user\\?username=.*&password=).*$";
    public final static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by every RestClient instance and built on first use by getClient.
     */
    private static OkHttpClient client;

    private HttpUrl baseUrl = HttpUrl.parse("");
    private Context context;

    /**
     * HttpUrl.parse returns null for a malformed server URL; the fallback keeps baseUrl non-null
     * so getUrl can still build request URLs, which then go to that fixed host.
     */
    private RestClient(Context context, String baseUrl) {
        this.baseUrl = HttpUrl.parse(baseUrl);
        if (this.baseUrl == null) this.baseUrl = HttpUrl.parse("http://NotValidServerURL.com");
        this.context = context;
    }

    public static RestClient getDefault(Context context) {
        return new RestClient(context, LanrolorSettings.getServerUrl(context));
    }

    /**
     * Has the form LanrolorMobile/<app version> (<model>; Android/<release>).
     */
    public static String getUserAgent() {
        return "LanrolorMobile/" + LanrolorApi.getAppVersion()
                + " (" + Build.MODEL + "; Android/" + Build.VERSION.RELEASE + ")";
    }

    /**
     * Inner class, so each Builder uses its RestClient's base URL, context and shared client. Set
     * the URL with url or action before adding segments or parameters, since those start from the
     * current url and fail on null.
     */
    public class Builder {

        private int timeOutSeconds = RestClient.TIMEOUT_SECONDS;
        /**
         * When true the request goes out without the Authorization header.
         */
        private boolean anonymous;
        private HttpUrl url;

        public Builder() {
        }

        public Builder(int timeOutSeconds) {
            this.timeOutSeconds = timeOutSeconds;
        }

        public Builder asAnonymous(){
            this.anonymous = true;
            return this;
        }

        public Builder url(HttpUrl url) {
            this.url = url;
            return this;
        }

        public Builder url(String url) {
            this.url = HttpUrl.parse(url);
            return this;
        }

        public Builder action(String action) {
            // Appends action to the base URL as already encoded segments, so "a/b" adds two
            // segments.
            this.url = RestClient.this.getUrl(action);
            return this;
        }

        public Builder addEncodedPathSegment(Object segment) {
            // Each add call rebuilds the URL from the current one, so calls stack in the order
            // they are made.
            this.url = url.newBuilder().addEncodedPathSegment(String.valueOf(segment)).build();
            return this;
        }

        public Builder addPathSegment(Object segment) {
            this.url = url.newBuilder().addPathSegment(String.valueOf(segment)).build();
            return this;
        }

        public Builder addParameter(String key, Object value) {
            this.url = url.newBuilder().addQueryParameter(key, String.valueOf(value)).build();
            return this;
        }

        /**
         * Resolves with the file once the body is saved, and when the server sends Last-Modified
         * the file's modification time is set to it. A transport failure, any status other than
         * 200, or an exception while saving rejects the promise. Every path that has a response
         * closes its body.
         */
        public Promise<File, Exception, Object> download(final File file) {
            final Deferred future = DeferredFactory.createBackground();

            Request request = RestClient.this.getRequest("GET", this.url, null, this.anonymous);
            RestClient.this.execute(request, this.timeOutSeconds)
                    .always(new AlwaysCallback<Response, IOException>() {

                        @Override
                        public void onAlways(Promise.State state, Response response, IOException error) {
                            // Anything but RESOLVED means execute rejected with an IOException, so
                            // there is no response to close.
                            if (state != Promise.State.RESOLVED) {
                                error.printStackTrace();
                                future.reject(error);
                                return;
                            }

                            try {
                                if (response.code() != HttpURLConnection.HTTP_OK) {
                                    response.body().close();
                                    future.reject(HttpUtils.generateException(response));
                                    return;
                                }

                                ResponseBody body = response.body();
                                FileUtils.save(body.byteStream(), file);
                                Date lastModified = response.headers().getDate("Last-Modified");
                                if (lastModified != null) file.setLastModified(lastModified.getTime());
                                body.close();

                                future.resolve(file);
                            } catch (Exception ex) {
                                response.body().close();
                                FLog.e(TAG, "Could not create file from URL '" + Builder.this.url + "'. Error: " + ExceptionUtils.getStackTrace(ex));
                                future.reject(ex);
                            }
                        }
                    });

            return future;
        }

        /**
         * Sends no body, as needed for GET, HEAD and DELETE; OkHttp refuses a body on GET and
         * HEAD.
         */
        public Promise<Response, IOException, Object> method(String method) {
            Request request = RestClient.this.getRequest(method, this.url, null, this.anonymous);
            return RestClient.this.execute(request, this.timeOutSeconds);
        }

        /**
         * Serialises the body as JSON unless it is a File or a ready RequestBody; see getBody.
         */
        public Promise<Response, IOException, Object> method(String method, Object body) {
            Request request = RestClient.this.getRequest(method, this.url, RestClient.this.getBody(body), this.anonymous);
            return RestClient.this.execute(request, this.timeOutSeconds);
        }

        public Promise<Response, IOException, Object> method(String method, Object body, MediaType mediaType) {
            Request request = RestClient.this.getRequest(method, this.url, RestClient.this.getBody(body, mediaType), this.anonymous);
            return RestClient.this.execute(request, this.timeOutSeconds);
        }

        public Promise<Response, IOException, Object> head() {
            return method("HEAD");
        }

        public Promise<Response, IOException, Object> get() {
            return method("GET");
        }

        public Promise<Response, IOException, Object> delete() {
            return method("DELETE");
        }

        /**
         * OkHttp requires POST to carry a body, so an empty string is passed, which Gson writes as
         * an empty JSON string of two quote characters.
         */
        public Promise<Response, IOException, Object> post() {
            return method("POST", "");
        }

        public Promise<Response, IOException, Object> post(Object obj) {
            return method("POST", obj);
        }

        public Promise<Response, IOException, Object> post(Object object, MediaType mediaType) {
            return method("POST", object, mediaType);
        }

        public Promise<Response, IOException, Object> patch(Object obj) {
            return method("PATCH", obj);
        }

        public Promise<Response, IOException, Object> patch(Object object, MediaType mediaType) {
            return method("PATCH", object, mediaType);
        }

        public Promise<Response, IOException, Object> put(Object obj) {
            return method("PUT", obj);
        }

        public Promise<Response, IOException, Object> put(Object object, MediaType mediaType) {
            return method("PUT", object, mediaType);
        }
    }

    /**
     * Below API 21 the client gets a TLS 1.2 socket factory and prefers a TLS 1.2-only spec, then
     * falls back to compatible TLS and cleartext specs. An exception is logged and the builder is
     * still returned, so the client is built with whatever was set before the failure.
     */
    private OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec
                        .Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                FLog.e(TAG, "Error while setting TLS 1.2: " + exc.getLocalizedMessage());
            }
        }

        return builder;
    }

    /**
     * Built once and shared: the connect timeout comes from the caller that builds it, and later
     * timeOutSeconds values don't change it. followSslRedirects(false) stops redirects between
     * HTTPS and HTTP.
     */
    private OkHttpClient getClient(int timeOutSeconds) {
        if (null == client)
            client = enableTls12OnPreLollipop(new OkHttpClient.Builder()
                    .followSslRedirects(false)
                    .connectTimeout(timeOutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(READWRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READWRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    .build();
        return client;
    }

    /**
     * Every request carries the user agent, Android version, device name and app install and
     * update dates. Authorization is "Client " followed by the stored access token unless
     * anonymous. Synch-Id and VMO-Version are added only when their values are non-null.
     */
    private Request getRequest(String method, HttpUrl url, RequestBody body, boolean anonymous) {
        Request.Builder builder = new Request.Builder().url(url).method(method, body);

        if(!anonymous) {
            builder.header("Authorization", "Client " + LanrolorSettings.ACCESSTOKEN.getString(this.context));
        }

        String syncGuid = LanrolorApi.getSyncGuid();
        if (syncGuid != null) builder.header("Synch-Id", syncGuid);
        builder.header("User-Agent", getUserAgent());

        if (null != LanrolorApi.getAppVersion())
            builder.header("VMO-Version", LanrolorApi.getAppVersion());

        builder.header("Android-Version", android.os.Build.VERSION.RELEASE);
        builder.header("Device-Make-Model", DeviceDTO.getDeviceName());
        builder.header("VMO-Install-Date", LanrolorApi.getAppInstallDate(this.context));
        builder.header("VMO-Update-Date", LanrolorApi.getAppUpdateDate(this.context));

        return builder.build();
    }

    /**
     * Resolves for any response the server sends, error statuses included, so callers must check
     * the code and close the body themselves.
     */
    private Callback getCallback(final Deferred<Response, IOException, Object> deferred) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e == null) FLog.e(TAG, "Error was null, probably a timeout.");
                else FLog.e(TAG, "Error: " + e.getMessage());
                deferred.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String route = response.request().url().toString();
                // Time from sending the request to receiving the response headers, as recorded by
                // OkHttp.
                long duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                // Reads a copy of up to 128 bytes, so the response body can still be read by
                // whoever receives the response. A body that fails to arrive fails the call.
                final String peek;
                try {
                    peek = response.peekBody(128).string();
                } catch (IOException e) {
                    response.close();
                    onFailure(call, e);
                    return;
                }

                FLog.i(TAG, String.format("(%d %s) %s: %s (%dms) %s", response.code(), response.message(),
                        response.request().method(), protectUrl(route), duration, peek));

                deferred.resolve(response);
            }
        };
    }

    /**
     * Example: a route ending user?username=a&password=secret ends user?username=a&password=*****
     * after this; URLs that don't match come back unchanged.
     */
    private String protectUrl(String url) {
        return url.replaceAll(protectedRegex, "$1*****");
    }

    private HttpUrl getUrl(String url) {
        return this.baseUrl.newBuilder().addEncodedPathSegments(url).build();
    }

    private RequestBody getBody(Object body) {
        return getBody(body, MEDIA_TYPE_JSON);
    }

    private RequestBody getBody(Object body, MediaType mediaType) {
        if (body instanceof File) return RequestBody.create(mediaType, (File) body);

        if (body instanceof RequestBody) return (RequestBody)body;

        if (body == null) return null; // usually for GET requests

        return RequestBody.create(mediaType, GsonFactory.create().toJson(body));
    }

    /**
     * Logs the masked route, then enqueues the call so this returns at once and the promise
     * settles when the callback runs.
     */
    public Promise<Response, IOException, Object> execute(Request request, int timeOutSeconds) {
        final Deferred<Response, IOException, Object> deferred = DeferredFactory.createBackground();

        String route = request.url().toString();
        FLog.i(TAG, "(...) " + request.method() + ": " + protectUrl(route));
        Call call = getClient(timeOutSeconds).newCall(request);
        call.enqueue(getCallback(deferred));

        return deferred.promise();
    }

    public RestClient.Builder builder() {
        return new RestClient.Builder();
    }

    public RestClient.Builder builder(int timeOutSeconds) {
        return new RestClient.Builder(timeOutSeconds);
    }

}
