/*
 * Drives LoginActivity's form as a user would: fill the url, user and password fields, then click
 * login. Results are awaited on the finishing state or the message view rather than read right
 * after the click. Success must finish the activity and open MainActivity on the surveys list, and
 * a second login must end the earlier log worker thread. Errors must keep the screen usable. Small
 * JDK HttpServers with fixed replies cover server errors and cut-off replies, and a bare
 * ServerSocket shows whether an empty user name sends any request.
 */
package com.lanrolor.voxcomobile.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.TestSupport;
import com.lanrolor.logging.FLog;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.fragments.surveys.SurveysFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SurveyServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.device(context);
        // setup() runs the activity through create, start and resume, so the form views exist.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String serverUrl, String username, String password) {
        ((EditText) activity.findViewById(R.id.login_server_url)).setText(serverUrl);
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.login_message)).getText().toString();
    }

    @Test
    public void loginThroughTheFormOpensTheSurveys() {
        submit(TestSupport.url(server), "demo", "demo");
        TestSupport.await(activity::isFinishing);

        // getNextStartedActivity yields the intent the finished login started, and MainActivity is
        // built from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling the main looper lets posted fragment transactions run before the title and
        // fragment are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.menu_item_surveys), main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SurveysFragment);
    }

    @Test
    public void loggingInAgainClosesThePreviousLog() {
        TestSupport.login(activity, server, "demo", "demo");
        // The logger's private logWorker thread, as left by the first login, is read through
        // reflection.
        Thread worker = ReflectionHelpers.getField(FLog.getLogger().getLogger(), "logWorker");
        submit(TestSupport.url(server), "demo", "demo");
        TestSupport.await(activity::isFinishing);
        // The earlier worker thread must have ended once the second login finished.
        assertFalse(worker.isAlive());
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreen() {
        submit(TestSupport.url(server), "demo", "wrong");
        TestSupport.await(() -> !message().isEmpty());

        assertEquals(activity.getString(R.string.login_error_wrong_credentials), message());
        // The button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(LanrolorApi.isLoggedIn(activity));
    }

    /** A server that answers every request with the status and body length, and sends no body. */
    private static HttpServer replying(int code, long length) throws IOException {
        // Port 0 takes a free loopback port, and the test reads it back from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // A length of -1 sends no body. A positive length announces that many bytes, and
            // closing at once sends none of them.
            exchange.sendResponseHeaders(code, length);
            exchange.close();
        });
        http.start();
        return http;
    }

    @Test
    public void aServerErrorShowsItsReasonAndKeepsTheTypedUrl() throws Exception {
        HttpServer http = replying(500, -1);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            submit(url, "nobody", "demo");
            TestSupport.await(() -> !message().isEmpty());

            // The status and reason are put into the failure text, for example "HTTP 500\nMessage:
            // Internal Server Error".
            assertEquals(activity.getString(R.string.login_error_failed, "HTTP 500\nMessage: Internal Server Error"), message());
            // The typed url is saved even though the login failed.
            assertEquals(url, LanrolorSettings.getServerUrl(activity));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aReplyCutOffAfterItsHeadersFailsTheLogin() throws Exception {
        // The headers announce 100 bytes, but the exchange closes with no body.
        HttpServer http = replying(200, 100);
        try {
            submit("http://127.0.0.1:" + http.getAddress().getPort() + "/", "nobody", "demo");
            TestSupport.await(() -> !message().isEmpty());

            // Only the text formatted with an empty detail is compared, because the rest is
            // whatever error the client reports for the cut-off body.
            assertTrue(message().startsWith(activity.getString(R.string.login_error_failed, "")));
            assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void emptyUserNameIsRefusedWithoutARequest() throws Exception {
        // A free loopback port with a backlog of 1 that never answers. A login attempt would queue
        // a connection there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            submit("http://127.0.0.1:" + socket.getLocalPort() + "/", "", "demo");
            // Idling lets the click's validation run and show its message.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.login_error_empty_fields), message());

            // accept waits one second. The timeout is the passing path, and a queued connection
            // fails the test.
            socket.setSoTimeout(1000);
            try {
                socket.accept();
                fail("a login request was sent");
            } catch (SocketTimeoutException expected) {
            }
        }
    }
}
