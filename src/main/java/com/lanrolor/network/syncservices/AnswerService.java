/*
 * Downloads stored respondent answers from the server and writes them to one file per respondent,
 * skipping respondents whose local file exists and is not older than their last change. A sync
 * request goes either to all surveys or to one survey, then to the respondents of each survey.
 * Those respondents are filtered with shouldGetAnswers, and the rest are sent in batches of up to
 * MAX_ANSWERS_POOL ids per GET request. Each batch response is parsed into answer DTOs and each is
 * written to its file. The respondent's answers date is then set to the current time, so the same
 * answers are not fetched again until the respondent changes. Every facade is opened and closed
 * within a single method call.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.RespondentAnswersDTO;
import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.SurveyFacade;
import com.lanrolor.models.facades.SyncEventLogger;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.network.RestClient;
import com.lanrolor.network.SyncParams;
import com.lanrolor.utils.DeferredFactory;
import com.lanrolor.utils.FileUtils;
import com.lanrolor.utils.HttpUtils;
import com.lanrolor.utils.Promises;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class AnswerService implements SyncService
{
    /**
     * Largest number of respondent ids sent in one request; with 19 respondents to fetch, the
     * requests carry 8, 8 and 3 ids.
     */
    private final static int MAX_ANSWERS_POOL = 8;

    public AnswerService()
    {
    }


    @SuppressWarnings("unchecked")
    public Promise getAnswers(Context context)
    {
        List<Long> listSurveyId;
        SurveyFacade facade = new SurveyFacade(context);
        // The ids are read and the facade closed before any request starts, so the facade is not
        // held open while the network work runs.
        try
        {
            listSurveyId = facade.listIds();
        }
        finally
        {
            facade.close();
        }

        List<Promise> promises = new ArrayList<>();
        for (long surveyId : listSurveyId)
        {
            promises.add(getAnswers(context, surveyId));
        }
        // Combines the per-survey promises into the single promise returned to the sync caller.
        return Promises.and(promises);
    }

    @SuppressWarnings("unchecked")
    public Promise getAnswers(Context context, long surveyId)
    {
        List<Long> listRespondentId;
        RespondentFacade facade = new RespondentFacade(context);
        try
        {
            listRespondentId = facade.listRespondentIds(surveyId);
        }
        finally
        {
            facade.close();
        }

        List<Promise> promises = new ArrayList<>();
        // Current batch being filled; the same list object is reused after each flush.
        List<Long> listToGet = new ArrayList<>();
        for (long respondentId : listRespondentId)
        {
            if (!shouldGetAnswers(context, surveyId, respondentId))
            {
                continue;
            }

            listToGet.add(respondentId);

            if (listToGet.size() == MAX_ANSWERS_POOL)
            {
                promises.add(getAnswers(context, surveyId, listToGet));
                // Clearing here is fine because the three-argument getAnswers copies every id into
                // the request parameters before it returns, so the list can collect the next
                // batch.
                listToGet.clear();
            }
        }

        // Sends the remaining partial batch, for example the last 3 of 19 ids.
        if (!listToGet.isEmpty())
        {
            promises.add(getAnswers(context, surveyId, listToGet));
        }

        // When no respondent needs answers, an already resolved promise is returned so callers can
        // chain on it as usual.
        if (promises.isEmpty())
        {
            return DeferredFactory.createResolved(null);
        }

        return Promises.and(promises);
    }

    /**
     * Returns false when the respondent is not found locally and true when its answers file is
     * absent. Otherwise it returns true only when either date is missing or the modified date is
     * later than the answers date.
     */
    private boolean shouldGetAnswers(Context context, long surveyId, long respondentId)
    {
        // get respondent
        RespondentFacade facade = new RespondentFacade(context);
        try
        {
            RealmRespondent respondent = facade.find(respondentId, surveyId);
            if (respondent == null)
            {
                return false;
            }

            if (!new RespondentVM(respondent).getAnswersFile(context).exists())
            {
                return true;
            }

            // compare dates to determine whether the answers need to be fetched.
            Date answersDate = respondent.getAnswersDate();
            Date modifiedDate = respondent.getModifiedDate();

            // Example: answers saved at 10:00 and the respondent modified at 10:05 gives true;
            // equal times give false because after is strict.
            if (answersDate == null || modifiedDate == null || modifiedDate.after(answersDate))
            {
                return true;
            }

            return false;
        }
        finally
        {
            facade.close();
        }
    }

    /**
     * Sends one GET to offline/respondents/answer/{surveyId} with the ids as a repeated "ids"
     * query parameter. The returned promise resolves with null once every returned respondent's
     * answers are saved, and rejects on a transport error, a non-200 status or a parse failure.
     * The deferred is settled from the response callback and handed back wrapped by
     * SyncEventLogger as an Answer event for this survey.
     */
    public Promise getAnswers(final Context context, final long surveyId, List<Long> respondentIds)
    {
        final Deferred future = DeferredFactory.createBackground();

        RestClient.Builder builder = RestClient.getDefault(context)
                .builder()
                .action("offline/respondents/answer")
                .addPathSegment(surveyId);
        for (int i = 0; i < respondentIds.size(); ++i)
        {
            builder = builder.addParameter("ids", respondentIds.get(i));
        }

        builder.get().always(new AlwaysCallback<Response, IOException>()
        {
            @Override
            public void onAlways(Promise.State state, Response result, IOException error)
            {
                try
                {
                    if (state != Promise.State.RESOLVED)
                    {
                        // A failed call may still carry a response, so its body is closed to
                        // release the connection before rejecting with the transport error.
                        if (result != null)
                        {
                            result.body().close();
                        }
                        future.reject(error);
                        return;
                    }

                    // Any status other than 200, including other 2xx codes, is turned into an
                    // exception by HttpUtils and rejects the whole batch.
                    if (result.code() != HttpURLConnection.HTTP_OK)
                    {
                        result.body().close();
                        future.reject(HttpUtils.generateException(result));
                        return;
                    }

                    // get respondent answers info
                    ResponseBody responseBody = result.body();
                    String body = responseBody.string();
                    responseBody.close();

                    // The body must be a JSON array of respondent answers. Each element is saved
                    // on its own, so elements already written stay saved if a later one throws.
                    for (RespondentAnswersDTO respondentAnswer : GsonFactory.create().fromJson(body, RespondentAnswersDTO[].class))
                    {
                        saveAnswersToFile(context, surveyId, respondentAnswer);
                    }

                    future.resolve(null);
                }
                catch (Exception e)
                {
                    // Any exception while reading, parsing or saving, such as malformed JSON,
                    // rejects the promise instead of leaving it pending.
                    e.printStackTrace();
                    future.reject(e);
                }
            }
        });
        return SyncEventLogger.promise(context, SyncEventType.Answer, future.promise(), surveyId);
    }

    /**
     * Serializes only the answers field of the DTO to the respondent's answers file, then stamps
     * the answers date. If writing throws an IOException, it is printed and the date is left
     * unchanged, so the old date still decides the next shouldGetAnswers check.
     */
    public void saveAnswersToFile(Context context, long surveyId, RespondentAnswersDTO respondentAnswersDTO)
    {
        // write answers to file
        String json = GsonFactory.create().toJson(respondentAnswersDTO.answers);

        File answersFile = getAnswersFile(context, surveyId, respondentAnswersDTO.respondentId);

        try
        {
            FileUtils.save(json, answersFile);

            // update db.
            updateRespondentAnswersDate(context, surveyId, respondentAnswersDTO.respondentId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Setting the answers date to now makes a later shouldGetAnswers return false, as long as the
     * file exists and the respondent is not modified afterwards.
     */
    public void updateRespondentAnswersDate(Context context, long surveyId, long respondentId)
    {
        RespondentFacade facade = new RespondentFacade(context);
        try
        {
            RealmRespondent respondent = facade.find(respondentId, surveyId);
            facade.update(respondent.getId(), new UpdateOperation<RealmRespondent>()
            {
                @Override
                public void update(RealmRespondent element, Realm realm)
                {
                    element.setAnswersDate(new Date());
                }
            });
        }
        finally
        {
            facade.close();
        }
    }

    /**
     * Builds the file path through the respondent's view model, which is the same path
     * shouldGetAnswers checks for existence.
     */
    public File getAnswersFile(Context context, long surveyId, long respondentId)
    {
        RespondentFacade facade = new RespondentFacade(context);
        try
        {
            RealmRespondent respondent = facade.find(respondentId, surveyId);
            return new RespondentVM(respondent).getAnswersFile(context);
        }
        finally
        {
            facade.close();
        }
    }

    @Override
    public Promise getSyncPromise(Context context, SyncParams syncParams) {
        Promise answerSuccess = null;

        // A survey id above zero limits the sync to that survey; zero or a negative id syncs
        // answers for every locally known survey.
        if (syncParams.surveyId > 0) {
            answerSuccess = getAnswers(context, syncParams.surveyId);
        } else {
            answerSuccess = getAnswers(context);
        }

        return answerSuccess;

    }
}
