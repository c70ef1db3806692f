/*
 * Queues sync requests and runs them one at a time. Each request expands into a fixed, ordered
 * list of sync services, which run in sequence, each on its own thread, and the first failure
 * stops the list. start adds a request and begins processing only when nothing is running. When a
 * request's chain settles, its completion callback broadcasts the result and polls the next
 * request, so the queue drains itself. A success flag and a warning list span the whole batch;
 * they are reset only when start finds the manager idle and are reported in a single broadcast
 * once the queue is empty.
 */
package com.lanrolor.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.network.syncservices.AnswerService;
import com.lanrolor.network.syncservices.AudioFileService;
import com.lanrolor.network.syncservices.ContactService;
import com.lanrolor.network.syncservices.InterviewService;
import com.lanrolor.network.syncservices.LocationService;
import com.lanrolor.network.syncservices.LogFileService;
import com.lanrolor.network.syncservices.LookupTableService;
import com.lanrolor.network.syncservices.MediaService;
import com.lanrolor.network.syncservices.MessageService;
import com.lanrolor.network.syncservices.PostSyncService;
import com.lanrolor.network.syncservices.QuotaService;
import com.lanrolor.network.syncservices.RespondentFileService;
import com.lanrolor.network.syncservices.RespondentService;
import com.lanrolor.network.syncservices.SurveyFileService;
import com.lanrolor.network.syncservices.SurveyService;
import com.lanrolor.network.syncservices.SyncService;
import com.lanrolor.utils.DeferredFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class SyncManager {
    public static final String TAG = SyncManager.class.getSimpleName();
    public static final String QUEUE_PROCESSED_BROADCAST_EVENT = "syncmanager-queue-processed-event";
    public static final String MESSAGE_RECEIVED_BROADCAST_EVENT = "syncmanager-message-received-event";
    public static final String SYNCHRONIZATION_START_BROADCAST_EVENT = "syncmanager-synchronization-start-event";
    public static final String SYNCHRONIZED_BROADCAST_EVENT = "syncmanager-synchronized-event";
    public static final String SURVEYS_SYNCED_BROADCAST_EVENT = "surveys-synced-received-event";

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat longTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    public static final String MIN_VERSION_NOT_MET_ERROR_MESSAGE = "Minimum version not met";

    /**
     * Warnings collected across every item of the current batch. The list is cleared only when
     * start finds the manager idle, and its contents are joined into the queue-processed
     * broadcast.
     */
    private final List<String> mCurrentWarnings = new ArrayList<>();
    /**
     * Holds pending requests and also serves as the lock that orders enqueueing, polling and the
     * end-of-queue broadcast.
     */
    private final Queue<SyncItem> mSyncQueue = new LinkedBlockingQueue<>();

    /**
     * Becomes false as soon as any item in the batch fails and stays false until the next batch
     * resets it, so the queue-processed broadcast describes the batch as a whole.
     */
    private volatile boolean mCurrentSyncSuccessful;
    /**
     * The item whose services are running. Null means idle, which start and isSynchronizing rely
     * on; it becomes null when a poll finds the queue empty.
     */
    private volatile SyncItem mCurrentSyncItem;


    public enum SyncType {
        FULL,
        INTERVIEW,
        SURVEY,
        MESSAGE,
        UNSYNCHRONIZED_FILES,
        CONTACT,
        DELETED_RESPONDENTS,
    }

    /**
     * One queued request. Its random guid lets callers of getCurrentSyncGuid tell one run from
     * another even when both have the same type.
     */
    private class SyncItem {
        public final SyncType type;
        public final String guid;
        public final SyncParams params;

        public SyncItem(SyncType type, SyncParams params) {
            this.type = type;
            this.guid = UUID.randomUUID().toString();
            this.params = params;
        }
    }

    /**
     * Builds fresh service instances for each run, and the list order is the order chainServices
     * executes them. For example, FULL runs 15 services, SURVEY 13 and CONTACT 1.
     */
    private List<SyncService> getSyncServices(SyncType type) {
        switch (type) {
            case INTERVIEW:
                return Arrays.asList(
                        new LogFileService(),
                        new InterviewService(),     // submit current interview
                        new RespondentFileService(),     // respondent files
                        new AudioFileService(),     // send audio files
                        new PostSyncService()       // post sync cleanup
                );
            case SURVEY:
                return Arrays.asList(
                        new LogFileService(),
                        new SurveyService(),        // get surveys
                        new InterviewService(),      // interviews in progress
                        new RespondentFileService(),      // respondent files
                        new AudioFileService(),      // send audio files
                        new SurveyFileService(),     // download survey media
                        new QuotaService(),         // get quotas
                        new RespondentService(),     // get respondent bulk edits
                        new AnswerService(),        // get answer bulk edits
                        new LocationService(),      // send location history
                        new MediaService(),         // get media
                        new LookupTableService(),    // get lookup tables
                        new PostSyncService()       // post sync cleanup
                );
            case DELETED_RESPONDENTS:
                return Arrays.asList(
                        new LocationService(true),     // send location history for deleted interviews
                        new InterviewService(true),    // delete interviews
                        new RespondentFileService(),     // delete respondent files
                        new AudioFileService(),     // delete audio files
                        new SurveyFileService(),
                        new RespondentService(),     // remove respondent bulk edits
                        new PostSyncService()
                );
            case CONTACT:
                return Arrays.asList(
                        new ContactService()
                );
            case MESSAGE:
                return Arrays.asList(
                        new ContactService(),
                        new MessageService()
                );
            case UNSYNCHRONIZED_FILES:
                return Arrays.asList(
                        new RespondentFileService(true),     // cleanup respondent files
                        new AudioFileService(true)     // cleanup audio files
                );
            case FULL:
                return Arrays.asList(
                        new LogFileService(),
                        new ContactService(),
                        new MessageService(),
                        new SurveyService(),        // get surveys
                        new InterviewService(),      // submit current interview
                        new RespondentFileService(),      // respondent files
                        new AudioFileService(),      // send audio files
                        new SurveyFileService(),     // download survey media
                        new QuotaService(),         // get quotas
                        new RespondentService(),     // get respondent bulk edits
                        new AnswerService(),        // get answer bulk edits
                        new LocationService(),      // send location history
                        new MediaService(),         // get media
                        new LookupTableService(),    // get lookup tables
                        new PostSyncService()
                );
        }

        return null;
    }

    public void start(Context context, SyncType type, SyncParams params) {
        // Under the queue lock, so a batch that has just emptied the queue sends its outcome
        // before a new batch resets it.
        synchronized (mSyncQueue) {
            mSyncQueue.add(new SyncItem(type, params));

            // While a batch is running, the new item just waits, because that batch's completion
            // callback polls it next. Only an idle manager resets the warnings and the success
            // flag.
            if (!isSynchronizing()) {
                mCurrentWarnings.clear();
                mCurrentSyncSuccessful = true;
                processNextQueueItem(context);
            }
        }
    }

    /**
     * Public, so code outside this class can attach a warning to the current batch; it is kept
     * until the batch ends and sent with the queue-processed broadcast.
     */
    public void logWarning(String warning) {
        FLog.w(TAG,warning);
        mCurrentWarnings.add(warning);
    }

    /**
     * Takes the next item and starts its service chain, or returns false when the queue is empty;
     * in that case the poll leaves mCurrentSyncItem null, which marks the manager idle. It returns
     * once the chain is started, not when the chain finishes.
     */
    private boolean processNextQueueItem(final Context context) {
        synchronized (mSyncQueue){
            mCurrentSyncItem = mSyncQueue.poll();
            if(mCurrentSyncItem == null) return false;
        }

        List<SyncService> services = getSyncServices(mCurrentSyncItem.type);

        FLog.i(TAG, "Synchronization Started (v " + LanrolorApi.getAppVersion() + ")...");
        logNetworkInfo(context);

        sendSynchronizationStartBroadcast(context, mCurrentSyncItem.type);

        final SyncManager manager = this;
        // A failure in any service rejects the whole chain. The rejection handler records the
        // failure, and the always handler runs in both cases.
        chainServices(context, services, mCurrentSyncItem.params).then(result -> {
            FLog.i(TAG, "Synchronization Done.");
        }, reason -> {
            FLog.e(TAG, "Synchronization Failed.");
            manager.mCurrentSyncSuccessful = false;

            String error = reason.toString();
            // This is a substring match on the reason's string form, so any reason whose text
            // contains the message counts; the fixed text is then added as a batch warning.
            if (error.contains(MIN_VERSION_NOT_MET_ERROR_MESSAGE))
                manager.logWarning(MIN_VERSION_NOT_MET_ERROR_MESSAGE);

        }).always((state, result, reason) -> {
            // Per-item broadcast whose success comes from this item's own outcome. It is sent
            // before the poll below replaces mCurrentSyncItem.
            manager.sendSynchronizedBroadcast(context, state == Promise.State.RESOLVED, manager.mCurrentSyncItem.type);

            // Captured here because processNextQueueItem below overwrites mCurrentSyncItem with
            // the next item or with null.
            SyncType type = manager.mCurrentSyncItem.type;
            // Holding the lock across the poll and the final broadcast means a concurrent start
            // either enqueues before the poll and is run here, or sees the manager idle only after
            // this batch's result has been sent.
            synchronized (mSyncQueue) {
                if(!manager.processNextQueueItem(context)){
                    FLog.i(TAG,"Queue processed.");
                    // success is the batch-wide flag, but reason belongs only to this last item:
                    // its rejection value, or null if it resolved.
                    manager.sendQueueProcessedBroadcast(context, manager.mCurrentSyncSuccessful, type, reason);
                }
            }
        });

        return true;
    }

    /**
     * Logging only. For example, a mobile network with subtype LTE is logged as "Connected on
     * MOBILE (LTE).", and with no active network the sync still goes ahead after a warning.
     */
    private void logNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            String network = activeNetwork.getTypeName();
            if (activeNetwork.getSubtypeName().length() > 0) network += " (" + activeNetwork.getSubtypeName() + ")";
            FLog.i(TAG,String.format("Connected on %s.", network));
        } else {
            FLog.w(TAG,"No internet connection.");
        }
    }


    /**
     * Sent once per batch, after the queue is empty. The warnings extra is present only when at
     * least one warning was logged, joined like "a, b".
     */
    private void sendQueueProcessedBroadcast(Context context, boolean success, SyncType type, Object reason) {
        Intent intent = new Intent(QUEUE_PROCESSED_BROADCAST_EVENT);
        intent.putExtra("success", success);

        if (mCurrentWarnings.size() > 0)
            intent.putExtra("warnings", TextUtils.join(", ", mCurrentWarnings));

        intent.putExtra("type", type);

        // flag the failure reason so the "interview creation not allowed" message is shown
        if (reason != null && reason.toString().equalsIgnoreCase("INTERVIEWALLOWCREATION")) {
            intent.putExtra("showNotAllowCreationMessage", true);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendSynchronizationStartBroadcast(Context context, SyncType type) {
        Intent intent = new Intent(SYNCHRONIZATION_START_BROADCAST_EVENT);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendSynchronizedBroadcast(Context context, boolean success, SyncType type) {
        Intent intent = new Intent(SYNCHRONIZED_BROADCAST_EVENT);
        intent.putExtra("success", success);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String getServiceName(SyncService service){
        return service.getClass().getSimpleName();
    }

    /**
     * Runs one service on a new thread and mirrors that service's promise into a fresh deferred,
     * so the caller receives the same resolve or reject value. The synchronized lock is held only
     * while the thread is created and started, not while the service works.
     */
    private synchronized Promise<Object, Object, Float> runService(final SyncService service, final Context context, final SyncParams params) {
        Deferred<Object, Object, Float> future = DeferredFactory.createBackground();
        Thread t = new Thread() {
            public void run() {
                String name = getServiceName(service);
                FLog.i(TAG, name + " Started");
                service.getSyncPromise(context, params).then(value -> {
                    future.resolve(value);
                }, reason -> {
                    future.reject(reason);
                });
            }
        };
        t.start();
        return future;
    }

    /**
     * Runs the services strictly one after another: each service starts only from the completion
     * callback of the previous one, and the first rejection rejects the returned promise without
     * starting the rest. Progress is notified after each success as done/count; for the 13-service
     * SURVEY list, finishing the third gives 3/13 ≈ 0.23. An empty list resolves at once with
     * null.
     */
    private Promise<Object, Object, Float> chainServices(final Context context, List<SyncService> services, SyncParams params) {
        Deferred<Object, Object, Float> future = DeferredFactory.createBackground();
        Iterator<SyncService> iterator = services.iterator();

        if (!iterator.hasNext()) {
            future.resolve(null);
            return future;
        }

        SyncService next = iterator.next();
        final int count = services.size();
        final AtomicInteger index = new AtomicInteger(0);
        // Name of the running service, used by the shared callback's log lines.
        final AtomicReference<String> name = new AtomicReference<>("");
        name.set(getServiceName(next));

        // The same callback object is reattached to each following service through always(this),
        // so iterator, index and name are shared across the whole chain.
        runService(next, context, params).always(new AlwaysCallback<Object, Object>() {
            @Override
            public void onAlways(Promise.State state, Object result, Object reason) {
                try {
                    if (state != Promise.State.RESOLVED) {
                        FLog.e(TAG, name.get() + " Failed");
                        if (reason instanceof Exception) FLog.e(TAG, (Exception)reason);
                        future.reject(reason);
                    } else {
                        FLog.i(TAG, name.get() + " Done");
                        Float progress = (float) index.incrementAndGet() / count;
                        future.notify(progress);

                        if (!iterator.hasNext()) {
                            future.resolve(null);
                        }else{
                            SyncService next = iterator.next();
                            name.set(getServiceName(next));
                            runService(next, context, params).always(this);
                        }
                    }
                }
                catch(Exception e) {
                    FLog.e(TAG, e);
                    future.reject(reason);
                }
            }
        });
        return future;
    }

    /**
     * True from the first poll of a batch until a poll finds the queue empty, so it spans every
     * queued item, not just one.
     */
    public boolean isSynchronizing() {
        return mCurrentSyncItem != null;
    }

    /**
     * Changes with each queued item rather than once per batch, and is null when idle.
     */
    public String getCurrentSyncGuid() {
        return mCurrentSyncItem != null ? mCurrentSyncItem.guid : null;
    }
}
