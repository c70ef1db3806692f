/*
 * Tells the server which respondents are held on this device, survey by survey, then marks those
 * respondents locally as located on the device. The public entry points gather survey IDs: every
 * stored survey, or only surveys with deleted respondents when deletedOnly is set. The per-survey
 * method posts all of that survey's server respondent IDs in one request. Local records change
 * only after a 200 reply, so a failed request leaves every location as it was.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.models.enums.RespondentLocation;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class LocationService implements SyncService {
    /**
     * Set once at construction; switches both the survey list and the respondent list to their
     * deleted-only variants, so one instance never mixes the two sets.
     */
    private boolean deletedOnly = false;

    public LocationService() {
    }

    public LocationService(boolean deletedOnly) {
        this.deletedOnly = deletedOnly;
    }

    /**
     * Send location information for all respondents
     */
    public Promise setRespondentsLocation(final Context context) {
        List<Promise> promises = new ArrayList<Promise>();
        // In deletedOnly mode the survey IDs come from deleted respondents rather than from the
        // survey table; each survey yields its own promise and all are combined at the end.
        if (this.deletedOnly) {
            try (RespondentFacade facade = new RespondentFacade(context)) {
                for (Long id : facade.listDeletedSurveyIds()) {
                    promises.add(setRespondentsLocation(context, id));
                }
            }
        } else {
            try (SurveyFacade facade = new SurveyFacade(context)) {
                for (Long id : facade.listIds()) {
                    promises.add(setRespondentsLocation(context, id));
                }
            }
        }
        return Promises.and(promises);
    }

    /**
     * Send location information for all respondents of a survey
     */
    public Promise setRespondentsLocation(Context context, long surveyId) {
        List<Long> serverRespondentIds;
        try (RespondentFacade facade = new RespondentFacade(context)) {
            if (this.deletedOnly) {
                serverRespondentIds = facade.listServerDeletedRespondentIds(surveyId);
            } else {
                serverRespondentIds = facade.listServerRespondentIds(surveyId);
            }
            // An empty list sends no request and falls through to an already resolved promise; the
            // try block closes the facade in both cases, including the early return.
            if (serverRespondentIds.size() > 0) {
                return setRespondentsLocation(context, surveyId, serverRespondentIds);
            }
        }
        return DeferredFactory.createResolved(null);
    }

    private Promise setRespondentsLocation(final Context context, final long surveyId, final List<Long> respondentIds) {
        // Completed from the HTTP callback; the caller gets it at once while the request is still
        // in flight.
        final Deferred<Object, Exception, Object> future = DeferredFactory.createBackground();
        RestClient.getDefault(context).builder().
                action("offline/respondents").
                addPathSegment(surveyId).
                addPathSegment("setdevice").
                post(respondentIds).
                then(new DoneCallback<okhttp3.Response>() {
                    @Override
                    public void onDone(okhttp3.Response response) {
                        if (response.code() != 200) {
                            response.body().close();
                            future.reject(HttpUtils.generateException(response));
                        } else {
                            // Mark the respondents as located on the device
                            response.body().close();
                            // A fresh facade is opened here because the callback runs after the
                            // request completes, and the finally closes it even if a lookup or
                            // update throws.
                            RespondentFacade facade = new RespondentFacade(context);
                            try {
                                for (Long id : respondentIds) {
                                    // The list holds server respondent IDs, so each is looked up
                                    // within the survey and the update is keyed by the local ID of
                                    // the found record.
                                    facade.update(facade.find(id, surveyId).getId(), new UpdateOperation<RealmRespondent>() {
                                        @Override
                                        public void update(RealmRespondent respondent, Realm realm) {
                                            respondent.setLocation(RespondentLocation.Device);
                                        }
                                    });
                                }
                            } finally {
                                facade.close();
                            }
                            future.resolve(null);
                        }
                    }
                }, new FailCallback<IOException>() {
                    @Override
                    public void onFail(IOException e) {
                        future.reject(e);
                    }
                });

        return future;
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams params) {
        Promise promise;
        // A survey ID above zero limits the work to that survey; zero or a negative value such as
        // -1 runs it for every survey.
        if (params.surveyId > 0) {
            promise = setRespondentsLocation(context, params.surveyId);
        } else {
            promise = setRespondentsLocation(context);
        }
        return promise;
    }
}
