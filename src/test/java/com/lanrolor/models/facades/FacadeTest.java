/*
 * Runs the facades the way the app does, against a store filled by a real login as demo and a
 * survey-list sync with a local server on a free port. Each test opens its facades in
 * try-with-resources, changes rows through the update lambdas, then checks the results through
 * LanrolorApi and the facade queries. One test runs the survey sync a second time to see how the
 * stored list is reconciled. Another runs PostSyncService to purge respondents.
 */
package com.lanrolor.models.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.json.GsonFactory;
import com.lanrolor.models.dto.SurveyDTO;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.enums.RespondentDeletionReason;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.network.SyncParams;
import com.lanrolor.network.syncservices.PostSyncService;
import com.lanrolor.network.syncservices.SurveyService;
import com.lanrolor.surveyengine.SurveyEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SurveyServer;

/**
 * The facades as the app calls them, on the logged-in user's store, with the survey list synced.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

    /**
     * A new server is started for each test, so no test sees another's server state.
     */
    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        // login returns TRUE on success, and null when the promise was rejected or resolved with
        // something other than a Boolean.
        assertEquals(Boolean.TRUE, TestSupport.login(context, server, "demo", "demo"));
        // settle runs the main looper until the sync promise resolves or rejects; its result is
        // ignored here.
        TestSupport.settle(new SurveyService().getSyncPromise(context, new SyncParams()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void surveyListIsStoredUpdatedAndDropped() {
        // The server lists two surveys, with ids 1 and 2.
        assertEquals(2, LanrolorApi.getSurveys(context).size());
        SurveyVM survey = LanrolorApi.getSurvey(context, 1);
        assertEquals("Customer feedback", survey.name);
        assertEquals(1, survey.version);
        // A survey that was only synced has not had its questionnaire downloaded yet.
        assertFalse(survey.downloaded);

        // Survey 1 downloaded, survey 2 from an older questionnaire, survey 3 no longer on the server.
        long respondentId;
        // Both facades are closed at the end of this block, before the second sync runs.
        try (SurveyFacade surveys = new SurveyFacade(context); RespondentFacade respondents = new RespondentFacade(context)) {
            surveys.update(1, (s, realm) -> s.setDownloaded(true));
            // Version 0 differs from the server's version 1, which makes survey 2 count as an
            // outdated download.
            surveys.update(2, (s, realm) -> {
                s.setDownloaded(true);
                s.setVersion(0);
            });
            // Survey 3 exists only in the local store, because the server does not list it.
            surveys.create(GsonFactory.create().fromJson("{\"Id\": 3, \"Name\": \"Old poll\", \"QuestionnaireVersion\": 1}", SurveyDTO.class), 3);
            // A respondent is tied to survey 3 so the test can see what the sync does with it.
            respondentId = respondents.createForSurvey(3).getId();
        }
        TestSupport.settle(new SurveyService().getSyncPromise(context, new SyncParams()));

        // Still two surveys, because the local-only survey 3 was removed.
        assertEquals(2, LanrolorApi.getSurveys(context).size());
        assertTrue(LanrolorApi.getSurvey(context, 1).downloaded);
        // The version mismatch clears the downloaded flag, while survey 1, whose version matches,
        // keeps it.
        assertFalse(LanrolorApi.getSurvey(context, 2).downloaded);
        assertNull(LanrolorApi.getSurvey(context, 3));
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // The respondent of the removed survey is kept but soft-deleted, with
            // SurveyNotAvailable as the reason.
            assertEquals(RespondentDeletionReason.SurveyNotAvailable, respondents.find(respondentId).getDeletionReason());
        }
    }

    @Test
    public void respondentIsListedFinalisedSoftDeletedAndPurged() {
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            long id = respondents.createForSurvey(1).getId();
            assertEquals(id, LanrolorApi.getSurvey(context, 1).getRespondents(context).get(0).id);
            // A new respondent has no server id yet, so it is queued to be synchronized.
            assertEquals(id, respondents.findAllToSynchronize().get(0).getId());

            // Paused, then finalised, as SurveyEngine writes them.
            respondents.update(id, (r, realm) -> r.setDispositionCode(DispositionCode.Dropped));
            // The counts on SurveyVM change only when updateRespondentsCount recomputes them; a
            // Dropped respondent adds nothing to completedCount.
            SurveyVM.updateRespondentsCount(context, 1);
            assertEquals(0, LanrolorApi.getSurvey(context, 1).completedCount);
            respondents.update(id, (r, realm) -> r.setDispositionCode(DispositionCode.Completed));
            SurveyVM.updateRespondentsCount(context, 1);
            assertEquals(1, LanrolorApi.getSurvey(context, 1).completedCount);
            // With one Completed respondent, both counts are 1.
            assertEquals(1, LanrolorApi.getSurvey(context, 1).respondentsCount);

            // Uploaded, as InterviewService records it.
            respondents.update(id, (r, realm) -> {
                r.setRespondentId(7);
                r.setSynchronizedWithServer(true);
            });
            // Once it has a server id and is marked synchronized, the respondent leaves the sync
            // queue for survey 1.
            assertTrue(respondents.findAllToSynchronize(1).isEmpty());

            // A soft delete keeps the row for the survey's retention, 30 days by default.
            respondents.safeDelete(id, RespondentDeletionReason.RespondentNotAvailable);
            // A soft-deleted respondent is gone from the survey's list but is still found by
            // findAllDeleted.
            assertTrue(respondents.findAll(1).isEmpty());
            assertEquals(id, respondents.findAllDeleted().get(0).getId());
            // Nothing can be purged yet while the retention period has not run out.
            assertTrue(respondents.findAllToPurge().isEmpty());

            // One the server dropped, with no retention: the post-sync step deletes it for good.
            long dropped = respondents.createForSurvey(1).getId();
            try (SurveyFacade surveys = new SurveyFacade(context)) {
                // Retention 0 means no waiting period for survey 1's respondents.
                surveys.update(1, (s, realm) -> s.setRespondentRetention(0));
            }
            respondents.update(dropped, (r, realm) -> r.setDeleteAfterSync(true));
            // No interview is open.
            SurveyEngine.currentRespondentId = -1;
            // The promise is not awaited; the asserts right after it expect the deletion to be
            // done by the time the call returns.
            new PostSyncService().getSyncPromise(context, new SyncParams());
            // Only the respondent flagged deleteAfterSync is gone. The soft-deleted one survives
            // even though retention is now 0.
            assertNull(respondents.find(dropped));
            assertNotNull(respondents.find(id));
        }
    }

    @Test
    public void aRespondentForASurveyNotStoredIsNotCreated() {
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            int count = respondents.findAll().size();
            // Creating a respondent for survey 9, which is not stored, throws a
            // NullPointerException.
            assertThrows(NullPointerException.class, () -> respondents.createForSurvey(9));
            assertEquals(count, respondents.findAll().size());
            // The failed create must not leave a write transaction open on the facade's realm.
            assertFalse(respondents.realm.isInTransaction());
        }
    }

    @Test
    public void filesToUploadAndFailedOnesFollowTheirRespondent() {
        long sent;
        long deleted;
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // Only the sent respondent gets server id 7. The other one is deleted below, along
            // with its data.
            sent = respondents.createForSurvey(1).getId();
            deleted = respondents.createForSurvey(1).getId();
            respondents.update(sent, (r, realm) -> r.setRespondentId(7));
        }
        long toUpload = addFile(sent, FileUploadStatus.Pending);
        long failed = addFile(sent, FileUploadStatus.Fail);
        long orphan = addFile(deleted, FileUploadStatus.Pending);
        addFile(deleted, FileUploadStatus.Uploaded);
        long audioToUpload = addAudio(sent);
        long audioOrphan = addAudio(deleted);
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // The deleted respondent's file rows stay in the store, as the failed-file checks
            // below show.
            respondents.deleteWithData(deleted);
        }

        try (RespondentFileFacade files = new RespondentFileFacade(context)) {
            // Only the pending file of a respondent that still exists is offered for upload. The
            // orphaned pending file is not, and the uploaded file is left out.
            assertEquals(Collections.singletonList(toUpload), fileIds(files.findAllToUpload()));
            // The failed list holds the file with Fail status and the orphaned pending file, in
            // the order they were created.
            assertEquals(Arrays.asList(failed, orphan), fileIds(files.findAllFailed()));
        }
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            assertEquals(Collections.singletonList(audioToUpload), audioIds(audio.findAllToUpload()));
            // The orphaned audio file is reported as failed, and only the sent respondent's audio
            // file is uploaded.
            assertEquals(Collections.singletonList(audioOrphan), audioIds(audio.findAllFailed()));
        }
    }

    /** A file attached in an interview, as RespondentFileManager stores it. */
    private long addFile(long respondentId, FileUploadStatus status) {
        try (RespondentFileFacade files = new RespondentFileFacade(context)) {
            return files.create((f, realm) -> {
                f.setFilename("photo.jpg");
                f.setSurveyId(1);
                // The respondent is looked up inside the realm passed to the lambda, so the link
                // uses an object from the same transaction.
                f.setRespondent(realm.where(RealmRespondent.class).equalTo("id", respondentId).findFirst());
                // The status is stored as the enum's ordinal, so reordering FileUploadStatus would
                // change what existing rows mean.
                f.setStatus(status.ordinal());
            }).getId();
        }
    }

    /**
     * Adds a pending audio file for the respondent, stored the same way as the files in addFile.
     */
    private long addAudio(long respondentId) {
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            return audio.create((f, realm) -> {
                f.setFilename("q1.mp4");
                f.setSurveyId(1);
                f.setRespondent(realm.where(RealmRespondent.class).equalTo("id", respondentId).findFirst());
                f.setStatus(FileUploadStatus.Pending.ordinal());
            }).getId();
        }
    }

    /**
     * Keeps the query's order, so the asserts also check the order of the results.
     */
    private static List<Long> fileIds(List<RealmRespondentFile> files) {
        return files.stream().map(RealmRespondentFile::getId).collect(Collectors.toList());
    }

    private static List<Long> audioIds(List<RealmAudioFile> files) {
        return files.stream().map(RealmAudioFile::getId).collect(Collectors.toList());
    }
}
