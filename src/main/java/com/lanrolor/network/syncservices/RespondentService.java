/*
 * Downloads respondents for each survey page by page, saves them locally, and flags local
 * respondents that no page returned. loadRespondentsForSurvey first takes a snapshot of the
 * survey's local respondent ids. It then asks loadRespondentPage for pages from offset 0; each
 * page is saved by saveRespondentInfos and its ids are struck from the snapshot. The page callback
 * registers itself again for the next offset, so pages are fetched one after another. When a page
 * with fewer than 100 rows arrives, the ids still in the snapshot get deleteAfterSync, and the
 * survey's respondent count is updated.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.google.gson.Gson;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.RespondentDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.models.viewmodels.SurveyVM;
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
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class RespondentService implements SyncService {
    public final String TAG = RespondentService.class.getSimpleName();

    /**
     * The per-survey promises are built before the facade is closed in finally; each of them opens
     * its own facades.
     */
    public Promise loadRespondents(Context context) {
        SurveyFacade surveyFacade = new SurveyFacade(context);
        try {
            List<Promise> promiseList = new ArrayList<>();
            List<Long> surveyIds = surveyFacade.listIds();
            for (long id : surveyIds) {
                promiseList.add(loadRespondentsForSurvey(context, id));
            }
            return Promises.and(promiseList);
        } finally {
            surveyFacade.close();
        }
    }

    public Promise loadRespondentsForSurvey(final Context context, final long surveyId) {
        // The survey currently open in SurveyEngine is skipped and resolves at once, so its local
        // rows are not flagged.
        if (surveyId == SurveyEngine.currentSurveyId) {
            return DeferredFactory.createResolved(null);
        }

        final Deferred future = DeferredFactory.createBackground();

        // The next page offset; it is an AtomicInteger so the anonymous callback can advance it
        // across pages.
        final AtomicInteger pageindex = new AtomicInteger(0);
        // This snapshot starts with every local id for the survey, and rows are removed as the
        // server returns them.
        final List<Long> toDelete = getRespondentIds(context, surveyId);

        AlwaysCallback<List<RespondentVM>, Exception> pageCallback = new AlwaysCallback<List<RespondentVM>, Exception>() {
            @Override
            public void onAlways(Promise.State state, List<RespondentVM> respondents, Exception resolveOrReject) {
                if (state == Promise.State.RESOLVED) {
                    final SurveyFacade surveyFacade = new SurveyFacade(context);
                    final RespondentFacade respondentFacade = new RespondentFacade(context);
                    try {
                        for (RespondentVM respondent : respondents) {
                            if (toDelete.contains(respondent.id) && respondent.id != SurveyEngine.currentRespondentId) {
                                toDelete.remove(respondent.id);
                            }
                        }

                        // A full page of exactly 100 means more may follow. For example, 250
                        // respondents give pages at 0, 100 and 200 with 100, 100 and 50 rows, and
                        // the third page ends the loop; 200 respondents need an extra empty page
                        // at 200 to end it.
                        if (respondents.size() == 100) {
                            // Passing this re-attaches the same callback, so the snapshot and the
                            // offset carry over to the next page.
                            loadRespondentPage(context, surveyId, pageindex.addAndGet(100)).always(this);
                        } else {
                            // The ids left over were not returned on any page, so their rows are
                            // flagged for deletion after sync.
                            for (Long id : toDelete) {
                                respondentFacade.update(id, new UpdateOperation<RealmRespondent>() {
                                    @Override
                                    public void update(RealmRespondent entity, Realm realm) {
                                        entity.setDeleteAfterSync(true);
                                    }
                                });
                            }

                            SurveyVM.updateRespondentsCount(context, surveyId);
                            future.resolve(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        future.reject(e);
                    } finally {
                        surveyFacade.close();
                        respondentFacade.close();
                    }
                } else {
                    // A failed page rejects the whole survey load; pages saved earlier stay, but
                    // nothing is flagged.
                    future.reject(resolveOrReject);
                }
            }
        };

        loadRespondentPage(context, surveyId, 0).always(pageCallback);
        // The caller gets the promise returned by SyncEventLogger, which wraps this survey's
        // deferred together with the survey id.
        return SyncEventLogger.promise(context,SyncEventType.Respondent,future.promise(),surveyId);
    }

    private List<Long> getRespondentIds(Context context, long surveyId) {
        RespondentFacade respondentFacade = new RespondentFacade(context);
        try {
            return respondentFacade.listIds(surveyId);
        } finally {
            respondentFacade.close();
        }
    }

    /**
     * Fetches one page starting at pageStart, saves it, and resolves with view models of the saved
     * rows. Non-200 responses, parse errors and save errors reject.
     */
    public Promise<List<RespondentVM>, Exception, Object> loadRespondentPage(
            final Context context,
            final long surveyId,
            int pageStart) {
        final Deferred future = DeferredFactory.createBackground();

        RestClient restClient = RestClient.getDefault(context);
        restClient.builder()
                .action("offline/respondents")
                .addEncodedPathSegment(surveyId)
                .addParameter("pagestart", pageStart)
                .get().always(new AlwaysCallback<Response, IOException>() {
            @Override
            public void onAlways(Promise.State state, Response resolve, IOException reject) {
                try {
                    if (state != Promise.State.RESOLVED) {
                        // On the failure path the body is closed only if a response exists, so
                        // failures without a response do not throw here.
                        if(resolve!=null)
                           resolve.body().close();

                        future.reject(reject);
                        return;
                    }

                    if (resolve.code() == 200) {
                        ResponseBody body = resolve.body();
                        // The body is read fully into a string and then closed before the JSON is
                        // parsed.
                        String json = body.string();
                        body.close();

                        Gson gson = GsonFactory.create();
                        RespondentDTO[] respondentDTOs = gson.fromJson(json, RespondentDTO[].class);

                        List<RespondentVM> respondentVMs = saveRespondentInfos(context, surveyId, respondentDTOs);
                        future.resolve(respondentVMs);
                    } else {
                        resolve.body().close();
                        future.reject(HttpUtils.generateException(resolve));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    future.reject(e);
                }
            }
        });

        return future.promise();
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        // A positive survey id limits the sync to that survey; zero or a negative value loads
        // respondents for every locally listed survey.
        if (syncParams.surveyId > 0) {
            return loadRespondentsForSurvey(context, syncParams.surveyId);
        } else {
            return loadRespondents(context);
        }
    }

    /**
     * static synchronized makes saves from every page callback, in any instance, run one at a
     * time. Each DTO is matched by server id, offline UUID and survey; 0 is passed as the local id
     * when no match is found.
     */
    private static synchronized List<RespondentVM> saveRespondentInfos(Context context, long surveyId, RespondentDTO[] respondents) {
        RespondentFacade respondentFacade = new RespondentFacade(context);

        try {
            List<RealmRespondent> respondentList = new ArrayList<>();

            for (RespondentDTO respondentDTO : respondents) {
                RealmRespondent realmRespondent = respondentFacade.find(
                        respondentDTO.id,
                        respondentDTO.offlineUUID,
                        surveyId);

                long currentId = (realmRespondent == null) ? 0 : realmRespondent.getId();

                realmRespondent = respondentFacade.createOrUpdate(currentId, respondentDTO);

                // Every saved row gets the survey id set, whether the row was matched or newly
                // created.
                respondentFacade.setSurveyId(realmRespondent.getId(), surveyId);
                respondentList.add(realmRespondent);
            }

            return RespondentVM.listFromRespondents(respondentList);
        } finally {
            respondentFacade.close();
        }
    }
}
