/*
 * Covers the two background sync services that run after a login. Each test starts a fresh test
 * server and logs in as demo, which is expected to leave both services running. Their work
 * handlers and timer tasks are called directly on Robolectric-built instances, and the results are
 * read from the recorded sync events and the synchronizing flag. The tests also cover stopping the
 * services, the low-battery broadcast, and the login request's log lines. tearDown stops the
 * services before the server.
 */
package com.lanrolor.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.viewmodels.SyncEventVM;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        // No test starts the services itself, so the isRunning flags checked later must be set by
        // this login.
        assertTrue(TestSupport.login(context, server, "demo", "demo"));
    }

    @After
    public void tearDown() {
        // The isRunning flags are static, so the services are stopped here to keep one test's
        // running state from reaching the next.
        LanrolorApi.stopSyncServices(context);
        server.stop();
    }

    @Test
    public void servicesRunAndTheirTimersStartSyncs() {
        assertTrue(SyncService.isRunning);
        assertTrue(MessageSyncService.isRunning);

        // onHandleWork is called on the built instance, not through the job system, so the sync
        // starts without any scheduling delay.
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent());
        // Both conditions are needed: the event shows the survey sync ran, and the flag shows it
        // ended before the message service starts one of its own.
        TestSupport.await(() -> hasEvent(SyncEventType.Survey) && !LanrolorApi.isSynchronizing());

        MessageSyncService messages = Robolectric.buildService(MessageSyncService.class).create().get();
        messages.onHandleWork(new Intent());
        // A second start replaces the timer instead of scheduling on a cancelled one.
        messages.onHandleWork(new Intent());
        TestSupport.await(() -> hasEvent(SyncEventType.Message) && !LanrolorApi.isSynchronizing());
    }

    @Test
    public void stoppedServicesEndTheirTimersAndTheirTicksStartNoSync() {
        // Snapshot of the threads alive before any timer exists, so the final check looks only at
        // Timer- threads this test created.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        LanrolorApi.updateSyncTime(context);
        LanrolorApi.updateMessageSyncTime(context);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        MessageSyncService messages = Robolectric.buildService(MessageSyncService.class).create().get();
        service.onHandleWork(new Intent());
        messages.onHandleWork(new Intent());

        // The services are stopped first; the hand-run ticks after it stand for a timer firing
        // late and must not start a sync.
        LanrolorApi.stopSyncServices(context);
        service.new SyncTimerTask().run();
        messages.new SyncTimerTask().run();
        assertFalse(LanrolorApi.isSynchronizing());
        // java.util.Timer names its threads "Timer-N", so a new thread with that prefix still
        // alive means a timer was not cancelled.
        TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !threads.contains(thread)));
    }

    @Test
    public void lowBatteryStopsTheServices() {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        TestSupport.await(() -> true);
        assertFalse(SyncService.isRunning);
        assertFalse(MessageSyncService.isRunning);
    }

    @Test
    public void theLoginUrlCarriesNoPassword() {
        boolean logged = false;
        // ShadowLog keeps every android.util.Log call; the RestClient lines here come from the
        // login in setUp.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RestClient")) {
            assertFalse(item.msg, item.msg.contains("password="));
            // The |= keeps the flag once any line names the authentication path.
            logged |= item.msg.contains("offline/authentication/user");
        }
        // Without this check, an empty log would pass the password check with nothing tested.
        assertTrue(logged);
    }

    /**
     * Scans the stored events and returns on the first one of the given type; with no events it
     * returns false.
     */
    private boolean hasEvent(SyncEventType type) {
        for (SyncEventVM event : LanrolorApi.getEvents(context)) {
            if (event.type == type) {
                return true;
            }
        }
        return false;
    }
}
