/*
 * Covers login with stored credentials and stored settings. The first test logs in online, stops
 * the server and sets the network to disconnected. The same user can then still log in with any
 * letter case, but not with a wrong password, and the uuid stays the same. The second test writes
 * a settings file named by Base64 of "demo|" plus the full server url before logging in. Its uuid
 * and wifi flag must survive the login, while the first name comes from the login.
 */
package com.lanrolor.network.syncservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.lanrolor.LanrolorApi;
import com.lanrolor.LanrolorSettings;
import com.lanrolor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Test
    public void offlineLoginChecksTheHashTheOnlineLoginStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SurveyServer server = TestSupport.startServer();
        try {
            // login is compared to Boolean.TRUE, so a null result counts as a failure.
            assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        } finally {
            // The server is stopped in finally, so the offline part below runs with no server even
            // if this login fails.
            server.stop();
        }
        // Read after the online login, to prove the offline logins below keep the same uuid.
        String uuid = LanrolorSettings.getUuid(context);

        // No network, and no server to fall back on.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow reports the active Wi-Fi network as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        // The name typed in another case opens the same user's data.
        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "Demo", "demo"));
        // The stored name stays lower case after the login typed as "Demo".
        assertEquals("demo", LanrolorApi.getUsername(context));
        assertEquals(uuid, LanrolorSettings.getUuid(context));
        // assertNotEquals accepts both false and null as a refused login.
        assertNotEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "wrong"));
    }

    @Test
    public void loginKeepsTheSettingsStoredUnderTheServersFullUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SurveyServer server = TestSupport.startServer();
        try {
            // The user's settings file as an earlier version named it: user and full server url.
            String name = Base64.encodeToString(("demo|" + TestSupport.url(server)).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            // commit writes the file synchronously, so the values are in place before the login
            // reads them.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("UUID", "f00d").putBoolean("WIFISYNC", true)
                    .putString("FIRSTNAME", "Dee").commit();
            assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        } finally {
            server.stop();
        }
        assertEquals("f00d", LanrolorSettings.getUuid(context));
        // The wifi flag set in the older file is still on after the login.
        assertTrue(LanrolorApi.isWifiSyncEnabled(context));
        // What the login stored is not overwritten by the older values.
        assertEquals("Demo", LanrolorApi.getFirstName(context));
    }
}
