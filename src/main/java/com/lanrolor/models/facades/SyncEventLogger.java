/*
 * Records the outcome of each sync step as a RealmSyncEvent row. The success and exception methods
 * open a short-lived SyncEventFacade, create one event and close the facade in finally, even if
 * create throws. Shorter overloads pass 0 for a missing survey or respondent id. promise attaches
 * done and fail callbacks to a jdeferred Promise, so the matching event is written when it
 * settles.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmSyncEvent;

import io.realm.Realm;

import java.util.Date;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class SyncEventLogger {

    /**
     * Writes a successful event dated now. A surveyId or respondentId of 0 is what the shorter
     * overloads pass when there is no id.
     */
    public static void success(Context context, SyncEventType type, long surveyId, long respondentId) {
        SyncEventFacade facade = new SyncEventFacade(context);

        try {
            facade.create(new UpdateOperation<RealmSyncEvent>() {
                @Override
                public void update(RealmSyncEvent instance, Realm realm) {
                    instance.setType(type);
                    instance.setSuccessful(true);
                    instance.setDate(new Date());
                    instance.setSurveyId(surveyId);
                    instance.setRespondentId(respondentId);
                }
            });
        } finally {
            facade.close();
        }
    }

    public static void success(Context context, SyncEventType type, long surveyId) {
        success(context, type, surveyId, 0L);
    }

    public static void success(Context context, SyncEventType type) {
        success(context, type, 0L, 0L);
    }

    /**
     * Writes a failed event dated now. A null ex gives a generic message instead of the
     * exception's localized message.
     */
    public static void exception(Context context, SyncEventType type, final Exception ex, long surveyId, long respondentId) {
        SyncEventFacade facade = new SyncEventFacade(context);

        try {
            facade.create(new UpdateOperation<RealmSyncEvent>() {
                @Override
                public void update(RealmSyncEvent instance, Realm realm) {
                    instance.setType(type);

                    if (ex != null) {
                        instance.setMessage("Exception: " + ex.getLocalizedMessage());
                    } else {
                        instance.setMessage("An error has occurred.");
                    }

                    instance.setSuccessful(false);
                    instance.setDate(new Date());
                    instance.setSurveyId(surveyId);
                    instance.setRespondentId(respondentId);
                }
            });
        } finally {
            facade.close();
        }
    }

    public static void exception(Context context, SyncEventType type, Exception ex, long surveyId) {
        exception(context, type, ex, surveyId, 0L);
    }

    public static void exception(Context context, SyncEventType type, Exception ex) {
        exception(context, type, ex, 0L, 0L);
    }

    /**
     * Returns the result of the chained done and fail calls, so callers can keep chaining. A
     * rejection that is not an Exception is still logged as a failure, with the generic message.
     */
    public static Promise promise(final Context context, final SyncEventType type, Promise promise, final long surveyId, final long respondentId) {
        return promise
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        success(context, type, surveyId, respondentId);
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        if (result instanceof Exception) {
                            exception(context, type, (Exception) result, surveyId, respondentId);
                        } else {
                            exception(context, type, null, surveyId, respondentId);
                        }
                    }
                });
    }

    public static Promise promise(final Context context, final SyncEventType type, Promise promise, final long surveyId) {
        return promise(context, type, promise, surveyId, 0L);
    }

    public static Promise promise(final Context context, final SyncEventType type, Promise promise) {
        return promise(context, type, promise, 0L, 0L);
    }
}
