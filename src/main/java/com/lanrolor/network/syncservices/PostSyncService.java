/*
 * Runs local respondent cleanup after the main sync and returns an already resolved promise, so
 * all the work finishes before the method returns. It first soft-deletes respondents marked for
 * deletion, then permanently deletes those selected for purging. One facade, closed by
 * try-with-resources, serves both passes.
 */
package com.lanrolor.network.syncservices;

import android.content.Context;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.network.SyncParams;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.utils.DeferredFactory;

import java.util.List;

import lombok.SneakyThrows;

import org.jdeferred.Promise;

/**
 * Contains tasks to run after the main sync is complete
 */
public class PostSyncService implements SyncService {

    private static final String TAG = PostSyncService.class.getSimpleName();

    @Override
    @SneakyThrows
    public Promise getSyncPromise(Context context, SyncParams syncParams) {

        //Look for respondent that have been marked for deletion
        try(RespondentFacade facade = new RespondentFacade(context)){

            List<RealmRespondent> list = facade.findAllToDelete();

            for(RealmRespondent respondent : list){
                // Skips the respondent in the current interview and any respondent that already
                // has a deletion date, so repeated syncs do not soft-delete twice.
                if(respondent.getId() != SurveyEngine.currentRespondentId && respondent.getDeletedDate() == null) {
                    FLog.d(TAG, "Soft deleting interview with respondent id: " + respondent.getRespondentId() + " (internal id " + respondent.getId() + ")");
                    facade.safeDelete(respondent.getId(), RespondentDeletionReason.RespondentNotAvailable);
                }
            }

            // The purge list is queried after the soft deletes, so respondents the facade now
            // selects are removed with their data in the same pass.
            list = facade.findAllToPurge();
            for(RealmRespondent respondent : list){
                FLog.d(TAG, "Permanently deleting interview with respondent id: " + respondent.getRespondentId() + " (internal id " + respondent.getId() + ")");
                facade.deleteWithData(respondent.getId());
            }
        }

        return DeferredFactory.createResolved(null);
    }
}
