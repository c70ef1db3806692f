/*
 * Loads quota figures from the server into local storage, for one survey or for every locally
 * known survey. For each survey the returned list replaces the stored one. Entries matched by
 * stratum id are updated, new ones are created, and stored quotas missing from the response are
 * deleted. A quota with stratum id 0 also copies its objective and frequency figures onto the
 * survey record. Saving goes through a synchronized static method, so responses arriving together
 * write one at a time.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.QuotaDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.QuotaFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmQuota;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.models.viewmodels.QuotaVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class QuotaService implements SyncService {

    public final String TAG = QuotaService.class.getSimpleName();

    public QuotaService(){

    }

    /**
     * Survey ids are read before the facade closes, and each per-survey promise is logged as its
     * own sync event.
     */
    public Promise loadQuotas(final Context context) {
        SurveyFacade facade = new SurveyFacade(context);
        try {
            List<Promise> promises = new ArrayList<Promise>();
            for (Long l : facade.listIds()) {
                promises.add(loadQuotasForSurvey(context, l));
            }
            return Promises.and(promises);
        } finally {
            facade.close();
        }
    }

    /**
     * Returns an already resolved promise for the survey in progress, so its quotas stay unchanged
     * during the interview.
     */
    public Promise loadQuotasForSurvey(final Context context, final long surveyId){

        //Never assign a new value to the quota if the current participant is doing the survey
        if(surveyId == SurveyEngine.currentSurveyId){
            return DeferredFactory.createResolved(null);
        }

        final Deferred deferred = DeferredFactory.createBackground();

        RestClient
                .getDefault(context)
                .builder()
                .action("offline/quotas")
                .addEncodedPathSegment(surveyId)
                .get()
                .always(new AlwaysCallback<Response, IOException>() {
                    @Override
                    public void onAlways(Promise.State state, Response response, IOException exception) {
                        try {
                            // Only REJECTED counts as failure here; any other state goes on to
                            // read the response.
                            if( state == Promise.State.REJECTED ){
                                if (response != null) {
                                    response.body().close();
                                }
                                deferred.reject(exception);
                                return;
                            }
                            if (response.code() != 200) {
                                response.body().close();
                                deferred.reject(HttpUtils.generateException(response));
                                return;
                            }

                            ResponseBody body = response.body();
                            String responseAsJson = body.string();
                            body.close();

                            // The body is a JSON array. An empty array stores no quotas, so every
                            // stored quota for the survey is deleted.
                            QuotaDTO[] quotas = GsonFactory.create().fromJson(responseAsJson, QuotaDTO[].class);

                            List<QuotaVM> objectives = saveQuotaInfos(context, surveyId, quotas);

                            deferred.resolve(objectives);
                        }catch(Exception e){
                            e.printStackTrace();
                            deferred.reject(e);
                        }
                    }
                });
        return SyncEventLogger.promise(context, SyncEventType.Quota, deferred.promise(), surveyId);
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {

        return syncParams.surveyId > 0 ? loadQuotasForSurvey(context, syncParams.surveyId) : loadQuotas(context);
    }



    // Quota creation

    private static synchronized List<QuotaVM> saveQuotaInfos(Context context, long surveyId, QuotaDTO[] quotas) {
        QuotaFacade facade = new QuotaFacade(context);

        try {

            List<RealmQuota> objectives = new ArrayList<RealmQuota>();
            // Starts with every stored quota id for the survey. Ids matched by the response are
            // removed, and whatever remains is deleted at the end.
            List<Long> existingIds = facade.listIds(surveyId);

            for (QuotaDTO quota: quotas) {

                RealmQuota existingQuota = facade.find(quota.stratumId, surveyId);

                // 0 is passed when no stored quota matches this stratum in this survey.
                long id = existingQuota != null ? existingQuota.getId() : 0;

                if( existingQuota != null){
                    // Removes the id by value, not by list index.
                    existingIds.remove(Long.valueOf(existingQuota.getId()));
                }

                RealmQuota q = facade.createOrUpdate(id, quota);

                facade.setSurveyId(q.getId(), surveyId);
                objectives.add(q);
                // Stratum id 0 marks the survey-wide quota. For example, such a quota with
                // objective 200 sets the survey's objective to 200.
                if( q.getStratumId() == 0){
                    updateGlobalQuota(context, surveyId, q);
                }
            }

            for(Long id : existingIds){
                facade.delete(id);
            }


            return QuotaVM.listFromQuotas(objectives);
        }finally{
            facade.close();
        }
    }

    /**
     * Copies the quota's objective, frequency, user objective and user frequency onto the survey
     * in one update.
     */
    public static void updateGlobalQuota(Context context, final long surveyId, final RealmQuota quota){
        SurveyFacade facade = new SurveyFacade(context);
        try {
            facade.update(surveyId, new UpdateOperation<RealmSurvey>() {
                @Override
                public void update(RealmSurvey object, Realm realm) {
                    object.setObjective(quota.getObjective());
                    object.setFrequency(quota.getFrequency());
                    object.setUserObjective(quota.getUserObjective());
                    object.setUserFrequency(quota.getUserFrequency());
                }
            });
        }finally {
            facade.close();
        }
    }
}
