/*
 * Manages stored surveys: finding ones not yet downloaded, listing their ids, and deleting a
 * survey together with what depends on it. deleteWithData first removes the survey's files, then
 * deletes its media, then soft-deletes its respondents, and finally removes the survey record. A
 * failure in the media or respondent step is logged and swallowed, so the survey record is still
 * deleted.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.realm.RealmMedia;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmSurvey;
import com.lanrolor.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SurveyFacade extends RealmFacade<RealmSurvey> {

    public final String TAG = SurveyFacade.class.getSimpleName();

    private Context context;

    public SurveyFacade(Context ctx) {
        super(ctx, RealmSurvey.class);

        context = ctx;
    }

    /**
     * Surveys whose downloaded flag is false.
     */
    public List<RealmSurvey> findAllToDownload() {
        return realm
                .where(RealmSurvey.class)
                .equalTo("downloaded", false)
                .findAll();
    }

    /**
     * Does nothing when no survey has that id.
     */
    public void deleteWithData(long surveyId) {
        RealmSurvey survey = find(surveyId);

        if (survey == null) {
            return;
        }

        // Delete survey and variables files
        for (File surveyFile : SurveyFactory.getSurveyFiles(context, surveyId)) {
            FileUtils.safeDelete(surveyFile);
        }

        try(MediaFacade mediaFacade = new MediaFacade(context)) {
            for (RealmMedia media : mediaFacade.findAllWithSurveyId(surveyId)) {
                mediaFacade.deleteWithData(media.getId());
            }
        } catch (Exception ex) {
            FLog.e(TAG, ex);
        }

        // Respondents are soft-deleted, not removed, while the survey record still exists, so
        // safeDelete can read the survey's respondentRetention for the purge date.
        try(RespondentFacade respondentFacade = new RespondentFacade(context)) {
            // findAll skips respondents that already have a deletedDate, so they are not stamped
            // again.
            for (RealmRespondent respondent : respondentFacade.findAll(surveyId)) {
                FLog.d(TAG,
                        "Soft deleting interview with respondent id: " + respondent.getRespondentId() +
                                " (internal id " + respondent.getId() + ")");

                respondentFacade.safeDelete(
                        respondent.getId(),
                        RespondentDeletionReason.SurveyNotAvailable);
            }
        } catch (Exception ex) {
            FLog.e(TAG, ex);
        }

        // Runs after both try blocks even when one of them caught an exception.
        delete(surveyId);
    }

    public List<Long> listIds() {
        List<Long> surveyIds = new ArrayList<>();

        for (RealmSurvey survey : findAll()) {
            surveyIds.add(survey.getId());
        }

        return surveyIds;
    }

}
