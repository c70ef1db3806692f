package com.lanrolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.voxcomobile.lifecycle.Instance;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jdeferred.Promise;
import org.robolectric.util.ReflectionHelpers;

import server.SurveyServer;

/**
 * What the tests share: the survey server stand-in on a free port, the app's start and login as
 * LoginActivity does them, and waiting for the app's background work while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static SurveyServer startServer() throws Exception {
        SurveyServer server = new SurveyServer(new File("stubs/server/data"));
        server.start(0);
        return server;
    }

    public static String url(SurveyServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** The device's battery state (a sticky broadcast) and network name, then the app's start. */
    public static void start(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ReflectionHelpers.setField(network, "mSubtypeName", "");
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        LanrolorApi.init(context, "1.0");
        Instance.initialize();
    }

    /** The app's start, then LanrolorApi.login against the server; the promise's result. */
    public static Boolean login(Context context, SurveyServer server, String username, String password) {
        start(context);
        LanrolorSettings.setServerUrl(context, url(server));
        AtomicReference<Object> result = new AtomicReference<>();
        LanrolorApi.login(context, username, password).done(result::set).fail(e -> result.set(e == null ? "rejected" : e));
        await(() -> result.get() != null);
        return result.get() instanceof Boolean ? (Boolean) result.get() : null;
    }

    public static void loginAndSync(Context context, SurveyServer server) {
        if (!Boolean.TRUE.equals(login(context, server, "demo", "demo"))) {
            throw new AssertionError("login failed");
        }
        sync(context, SyncType.FULL);
    }

    public static void sync(Context context, SyncType type) {
        LanrolorApi.startSync(context, type);
        await(() -> !LanrolorApi.isSynchronizing());
    }

    /** Waits for the promise while the main looper runs; the value it resolved or rejected with. */
    @SuppressWarnings("unchecked")
    public static Object settle(Promise promise) {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicBoolean settled = new AtomicBoolean();
        promise.always((state, resolved, rejected) -> {
            result.set(state == Promise.State.RESOLVED ? resolved : rejected);
            settled.set(true);
        });
        await(settled::get);
        return result.get();
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
