/*
 * Background job that keeps a repeating timer, and each tick may start a SURVEY sync. The first
 * tick is delayed so that the interval is measured from the last recorded sync. Each tick checks,
 * under a shared lock, that the job is still marked running, no sync is active, auto sync is
 * enabled and not paused, and the battery is not low. stopWork clears the running flag and cancels
 * the timer under the same lock, so no tick starts a sync after stopWork returns.
 */
package com.lanrolor.network;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.utils.Battery;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends JobIntentService {
    /**
     * 1000 × 60 × 120 = 7,200,000 ms.
     */
    public final static long SYNC_INTERVAL = 1000 * 60 * 120; // sync every 2 hours
    private final String TAG = SyncService.class.getSimpleName();
    // Static, so a new instance or stopWork still reaches the timer an earlier instance started.
    private static Timer mTimer = null;
    public static volatile boolean isRunning = false;
    private static final Object lock = new Object();
    public final static int JOB_ID = 1;

    public static void enqueueWork(Context context) {
        // Set before the job is queued so the first timer tick does not cancel itself.
        isRunning = true;
        enqueueWork(context, SyncService.class, JOB_ID, new Intent());
    }

    public static void stopWork() {
        synchronized (lock){
            isRunning = false;
            if (mTimer != null) mTimer.cancel();
            lock.notifyAll();
        }
    }

    class SyncTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock){
                if(!isRunning){
                    // Cancels only this task, because the tick found the job stopped.
                    cancel();
                    return;
                }

                if (!LanrolorApi.isSynchronizing() // if sync already going, don't start new sync
                        && LanrolorApi.isAutoSyncEnabled(getApplicationContext())) {
                    if(LanrolorApi.isAutoSyncPaused()) {
                        FLog.i(TAG, "Automatic sync was skipped because an interview is in progress.");
                    } else if(Battery.getBatteryLow(getApplicationContext())) {
                        // skip automatic sync while the battery is low
                    } else {
                        FLog.i(TAG, "Automatic sync triggered.");
                        LanrolorApi.startSync(getApplicationContext(), SyncManager.SyncType.SURVEY);
                    }
                }
            }
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (mTimer != null) // Cancel if already existed
            mTimer.cancel();
        // A new Timer is needed because a cancelled java.util.Timer cannot schedule tasks again.
        mTimer = new Timer();   // recreate new

        long nextSyncDelay = getNextSyncDelay();
        FLog.i(TAG, "Scheduled sync in " + (nextSyncDelay / 1000) + " seconds.");
        mTimer.scheduleAtFixedRate(new SyncTimerTask(), getNextSyncDelay(), SYNC_INTERVAL);
    }

    public long getNextSyncDelay() {
        Date syncTime = LanrolorApi.getSyncTime(getApplicationContext());
        if (syncTime == null) return 0;

        Date now = new Date();

        long delta = now.getTime() - syncTime.getTime();

        // Example: a sync 30 minutes ago gives 7,200,000 − 1,800,000 = 5,400,000 ms. A sync older
        // than two hours, or none at all, gives 0, so the first tick runs at once.
        return Math.max((SYNC_INTERVAL - delta), 0);
    }



}
