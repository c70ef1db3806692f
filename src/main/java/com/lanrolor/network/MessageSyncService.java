/*
 * Runs message sync on a timer. enqueueWork marks the service running and queues a job, whose
 * handler replaces any earlier timer. The new timer fires every five minutes, the first time after
 * whatever is left of five minutes since the last message sync. Each tick checks, under a shared
 * lock, that the service is still running and that sync is allowed before starting a message sync;
 * stopWork clears the flag and cancels the timer under the same lock.
 */
package com.lanrolor.network;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.utils.Battery;
import com.lanrolor.utils.Connectivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MessageSyncService extends JobIntentService {

    public static final int JOB_ID = 2;
    /**
     * Five minutes in milliseconds, used both as the repeat period and as the spacing from the
     * last sync.
     */
    public static final long SYNC_INTERVAL = 300000L;

    private static final Object lock = new Object();
    private final String TAG = MessageSyncService.class.getSimpleName();
    public static volatile boolean isRunning = false;
    // Static, so a new instance or stopWork still reaches the timer an earlier instance started.
    private static Timer mTimer = null;

    public static void enqueueWork(Context context) {
        // Set before queueing so the first tick doesn't see false and cancel its own timer task.
        isRunning = true;
        enqueueWork(context, MessageSyncService.class, JOB_ID, new Intent());
    }

    public static void stopWork() {
        synchronized (lock) {
            isRunning = false;
            if (mTimer != null) mTimer.cancel();
            lock.notifyAll();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A cancelled Timer can't schedule anything else, so a new one replaces it.
        if (null != mTimer) {
            mTimer.cancel();
        }
        mTimer = new Timer();

        long delay = getNextSyncDelay();

        FLog.i(TAG, "Scheduled message sync in " + (delay / 1000) + " seconds.");

        mTimer.scheduleAtFixedRate(new SyncTimerTask(),  delay, SYNC_INTERVAL);
    }

    class SyncTimerTask extends TimerTask {
        public void run() {
            // Holding the lock keeps a tick and stopWork from interleaving; once the flag is false
            // the task cancels itself.
            synchronized (lock) {
                if (!isRunning) {
                    cancel();
                    return;
                }

                // Each failed check returns without syncing, so that tick is skipped and the next
                // attempt comes a full interval later.
                if (LanrolorApi.isSynchronizing()) return;
                if (!LanrolorApi.isAutoSyncEnabled(getApplicationContext())) return;

                if (Battery.getBatteryLow(getApplicationContext())) return;
                if (!Connectivity.isNetworkAvailable(getApplicationContext())) return;

                FLog.i(TAG, "Automatic message sync triggered.");

                LanrolorApi.startSync(getApplicationContext(), SyncManager.SyncType.MESSAGE);
            }
        }
    }

    /**
     * Example: a last sync two minutes ago gives 300000 minus 120000, that is 180000 ms. A sync
     * six minutes ago gives 0 and fires at once, as does no recorded sync.
     */
    public long getNextSyncDelay(){
        Date lastSync = LanrolorApi.getMessageSyncTime(getApplicationContext());
        if(lastSync == null) return 0;
        long timeElapsed = (new Date()).getTime() - lastSync.getTime();

        return Math.max(SYNC_INTERVAL - timeElapsed, 0);
    }
}
