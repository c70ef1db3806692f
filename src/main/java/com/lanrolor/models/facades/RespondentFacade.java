/*
 * Creates, queries, flags and soft-deletes interview respondents stored in Realm, using the realm
 * field and the create, update, find and delete methods of the RealmFacade base. Queries sort
 * respondents by the synchronizedWithServer and deleteAfterSync flags and by whether deletedDate
 * is set, so a respondent leaves the local lists once safeDelete stamps a deleted date. The list
 * methods turn those queries into plain Long ids. resetSyncInfos also reaches into the audio and
 * respondent file facades, each opened and closed in its own try-with-resources block.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.enums.InterviewStatus;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.enums.RespondentLocation;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmSurvey;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;

public class RespondentFacade extends RealmFacade<RealmRespondent> {

    private final static String TAG = "RespondentFacade";

    /**
     * Kept so resetSyncInfos can open the file facades with the same Context.
     */
    private Context context;

    public RespondentFacade(Context ctx) {
        super(ctx, RealmRespondent.class);

        context = ctx;
    }

    /**
     * Builds the respondent in one create operation: it looks up the survey by id in the same
     * Realm, stamps the current date, a random UUID and a random seed, and copies the survey's
     * default language. It starts as Started with an Empty disposition code, and its id is logged
     * only after create returns.
     */
    public RealmRespondent createForSurvey(final long surveyId) {
        RealmRespondent respondent = create(new UpdateOperation<RealmRespondent>() {
            @Override
            public void update(RealmRespondent instance, Realm realm) {
                RealmSurvey survey = realm.where(RealmSurvey.class).equalTo("id", surveyId).findFirst();

                instance.setModifiedDate(new Date());
                instance.setUuid(UUID.randomUUID().toString());
                // nextInt() covers the full int range, so the seed may be negative.
                instance.setSeed(new Random().nextInt());
                instance.setLanguage(survey.getDefaultLanguage());
                instance.setStatus(InterviewStatus.Started);
                instance.setDispositionCode(DispositionCode.Empty);
                instance.setSurvey(survey);
            }
        });

        FLog.d(TAG, String.format("Created respondent id %d", respondent.getId()));

        return respondent;
    }

    /**
     * Relinks the respondent to another survey; if no survey has that id, findFirst returns null
     * and the link is cleared.
     */
    public void setSurveyId(long respondentId, final long surveyId) {
        update(respondentId, new UpdateOperation<RealmRespondent>() {
            @Override
            public void update(RealmRespondent instance, Realm realm) {
                instance.setSurvey(realm.where(RealmSurvey.class)
                        .equalTo("id", surveyId)
                        .findFirst());
            }
        });
    }

    /**
     * Clearing both flags puts the respondent back into findAllToSynchronize, and setting files to
     * the Pending ordinal puts respondent files back into RespondentFileFacade.findAllToUpload.
     */
    public void resetSyncInfos(long respondentId) {
        // Mark respondent as unsynchronized and not for delete
        update(respondentId, (r, realm) -> {
            r.setSynchronizedWithServer(false);
            r.setDeleteAfterSync(false);
        });

        // Mark all audio files as pending
        try(AudioFileFacade files = new AudioFileFacade(context)) {
            files.update(respondentId, (f, realm) -> {
                f.setStatus(FileUploadStatus.Pending.ordinal());
            });
        }

        // Mark all respondent files as pending
        try (RespondentFileFacade files = new RespondentFileFacade(context)) {
            files.update(respondentId, (f, realm) -> {
                f.setStatus(FileUploadStatus.Pending.ordinal());
            });
        }
    }

    /**
     * Matches the respondentId field, not the internal id used by the inherited find(long).
     * Returns the first match or null.
     */
    public RealmRespondent find(long respondentId, long surveyId) {
        return realm.where(RealmRespondent.class)
                .equalTo("respondentId", respondentId)
                .equalTo("surveyId", surveyId)
                .findFirst();
    }

    /**
     * The grouped condition is (uuid OR respondentId) AND surveyId. A local respondent whose
     * respondentId is still 0 can therefore be found by its uuid alone.
     */
    public RealmRespondent find(long respondentId, String uuid, long surveyId) {
        return realm.where(RealmRespondent.class)
                .beginGroup()
                    .equalTo("uuid", uuid)
                .or()
                    .equalTo("respondentId", respondentId)
                .endGroup()
                .equalTo("surveyId", surveyId)
                .findFirst();
    }

    /**
     * Active respondents only: any respondent flagged deleteAfterSync or carrying a deletedDate is
     * left out.
     */
    public List<RealmRespondent> findAll(long surveyId) {
        return realm.where(RealmRespondent.class)
                .equalTo("surveyId", surveyId)
                .equalTo("deleteAfterSync", false)
                .isNull("deletedDate")
                .findAll();
    }

    /**
     * The disposition is stored as a raw ordinal, so this compares against Completed.ordinal().
     * Reordering the DispositionCode constants would change which rows match.
     */
    public List<RealmRespondent> findAllCompleted(long surveyId) {
        return realm.where(RealmRespondent.class)
                .equalTo("surveyId", surveyId)
                .equalTo("dispositionCodeRaw", DispositionCode.Completed.ordinal())
                .equalTo("deleteAfterSync", false)
                .isNull("deletedDate")
                .findAll();
    }

    /**
     * Unlike the survey-scoped overload, this one has no deletedDate filter.
     */
    public List<RealmRespondent> findAllToSynchronize() {
        return realm.where(RealmRespondent.class)
                .equalTo("synchronizedWithServer", false)
                .equalTo("deleteAfterSync", false)
                .findAll();
    }

    public List<RealmRespondent> findAllToSynchronize(long surveyId) {
        return realm.where(RealmRespondent.class)
                .equalTo("synchronizedWithServer", false)
                .equalTo("deleteAfterSync", false)
                .equalTo("surveyId", surveyId)
                .isNull("deletedDate")
                .findAll();
    }

    /**
     * Soft-deleted respondents whose deletion has not been synchronized yet.
     */
    public List<RealmRespondent> findAllDeletedToSynchronize() {
        return realm.where(RealmRespondent.class)
                .equalTo("synchronizedWithServer", false)
                .isNotNull("deletedDate")
                .findAll();
    }

    /**
     * Respondents that came from the server (locationRaw equals the Server ordinal), are
     * synchronized, and are not deleted.
     */
    public List<RealmRespondent> findAllServer(long surveyId) {
        return realm.where(RealmRespondent.class)
                .equalTo("synchronizedWithServer", true)
                .equalTo("deleteAfterSync", false)
                .equalTo("locationRaw", RespondentLocation.Server.ordinal())
                .equalTo("surveyId", surveyId)
                .isNull("deletedDate")
                .findAll();
    }

    /**
     * Find all server respondents that has been deleted
     * @param surveyId The survey Id
     * @return A list of RealmRespondent marked as deleted, but not yet synchronized
     */
    public List<RealmRespondent> findAllServerDeleted(long surveyId) {
        // Same filter as findAllDeletedToSynchronize, narrowed to one survey; locationRaw is not
        // checked.
        return realm.where(RealmRespondent.class)
                .equalTo("surveyId", surveyId)
                .equalTo("synchronizedWithServer", false)
                .isNotNull("deletedDate")
                .findAll();
    }

    /**
     * Flagged for removal after sync but not yet soft-deleted.
     */
    public List<RealmRespondent> findAllToDelete() {
        return realm.where(RealmRespondent.class)
                .equalTo("deleteAfterSync", true)
                .isNull("deletedDate")
                .findAll();
    }

    public List<RealmRespondent> findAllDeleted() {
        return realm.where(RealmRespondent.class)
                .isNotNull("deletedDate")
                .findAll();
    }

    /**
     * Matches respondents whose purgeDate, set by safeDelete, is now or earlier.
     */
    public List<RealmRespondent> findAllToPurge() {
        return realm.where(RealmRespondent.class)
                .lessThanOrEqualTo("purgeDate", new Date())
                .findAll();
    }

    public List<Long> listServerRespondentIds(long surveyId) {
        List<Long> respondentIds = new ArrayList<>();

        for (RealmRespondent respondent : findAllServer(surveyId)) {
            respondentIds.add(respondent.getRespondentId());
        }

        return respondentIds;
    }

    public List<Long> listServerDeletedRespondentIds(long surveyId) {
        List<Long> respondentIds = new ArrayList<>();

        for (RealmRespondent respondent : findAllServerDeleted(surveyId)) {
            respondentIds.add(respondent.getRespondentId());
        }

        return respondentIds;
    }

    /**
     * No deduplication: a survey appears once for each deleted respondent, so the list can repeat
     * ids.
     */
    public List<Long> listDeletedSurveyIds() {
        List<Long> surveyIds = new ArrayList<>();

        for (RealmRespondent respondent : findAllDeletedToSynchronize()) {
            surveyIds.add(respondent.getSurveyId());
        }

        return surveyIds;
    }

    public List<Long> listRespondentIds(long surveyId) {
        List<Long> respondentIds = new ArrayList<>();

        for (RealmRespondent respondent : findAll(surveyId)) {
            respondentIds.add(respondent.getRespondentId());
        }

        return respondentIds;
    }

    /**
     * Returns internal ids (getId), whereas listRespondentIds returns the respondentId field.
     */
    public List<Long> listIds(long surveyId) {
        List<Long> respondentIds = new ArrayList<>();

        for (RealmRespondent respondent : findAll(surveyId)) {
            respondentIds.add(respondent.getId());
        }

        return respondentIds;
    }

    /**
     * Soft delete: the row stays in Realm with deletedDate set to now and synchronizedWithServer
     * set to true. Its purgeDate is set retentionInSeconds ahead so that findAllToPurge picks it
     * up later.
     */
    public void safeDelete(long respondentId, final RespondentDeletionReason reason) {
        update(respondentId, (r, realm) -> {
            // 30 * 24 * 3600 = 2,592,000 seconds, which is 30 days. It is used unless the survey
            // link and its respondentRetention are both non-null. For example, a retention of 3600
            // gives a purgeDate one hour after deletion.
            final int defaultRetention = 30 * 24 * 3600;
            int retentionInSeconds = defaultRetention;

            RealmSurvey survey = r.getSurvey();

            if (survey != null) {
                if (survey.getRespondentRetention() != null) {
                    retentionInSeconds = survey.getRespondentRetention();
                }
            }

            r.setDeletedDate(new Date());
            r.setSynchronizedWithServer(true);
            r.setPurgeDate(DateUtils.addSeconds(new Date(), retentionInSeconds));
            r.setDeletionReason(reason);
        });
    }

    /**
     * Hard delete. When find returns null, it returns without calling delete.
     */
    public void deleteWithData(long respondentId) {
        RealmRespondent respondent = find(respondentId);

        if (respondent == null) {
            return;
        }

        delete(respondentId);
    }
}
