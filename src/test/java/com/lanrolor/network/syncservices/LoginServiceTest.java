package com.lanrolor.network.syncservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
            assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        } finally {
            server.stop();
        }
        String uuid = LanrolorSettings.getUuid(context);

        // No network, and no server to fall back on.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        // The name typed in another case opens the same user's data.
        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "Demo", "demo"));
        assertEquals("demo", LanrolorApi.getUsername(context));
        assertEquals(uuid, LanrolorSettings.getUuid(context));
        assertNotEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "wrong"));
    }
}
