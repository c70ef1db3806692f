/*
 * Runs syncs against the test server and checks what they store and report. Two tests do a full
 * login and sync and then read surveys, quotas, respondents, media, contacts, messages, events and
 * audio upload states through LanrolorApi and the facades. One writes a questionnaire file by hand
 * and parses it. The last two place a non-empty folder where a download must be saved, then check
 * whether the sync still finishes and whether the queue-processed broadcast reports failure. setUp
 * only starts the server, so each test chooses its own login and sync steps.
 */
package com.lanrolor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.models.csv.Survey;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.MediaFacade;
import com.lanrolor.models.facades.QuotaFacade;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.models.viewmodels.SyncEventVM;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class FullSyncTest {

    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginThenFullSyncStoresWhatTheServerHolds() {
        TestSupport.loginAndSync(context, server);

        List<SurveyVM> surveys = LanrolorApi.getSurveys(context);
        // The server holds two surveys. Survey 1 has two quotas and two respondents, and there is
        // one contact and one received message.
        assertEquals(2, surveys.size());
        SurveyVM survey = LanrolorApi.getSurvey(context, 1);
        assertTrue(survey.downloaded);
        assertTrue(survey.isAvailable(context));
        assertTrue(survey.canCreateCases);
        assertEquals("en", survey.defaultLanguage);
        try (QuotaFacade quotas = new QuotaFacade(context)) {
            // Each facade is opened in try-with-resources, so it is closed before the next one is
            // opened.
            assertEquals(2, quotas.findAll(1).size());
        }
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            assertEquals(2, respondents.findAll(1).size());
        }
        try (MediaFacade medias = new MediaFacade(context)) {
            // A theme's url(/media/...) is fetched from the server's own port.
            assertNotNull(medias.findWithUrl(TestSupport.url(server) + "media/wheel.svg"));
            // An empty list means every media file found during the sync was fetched.
            assertTrue(medias.findAllToDownload().isEmpty());
        }
        assertEquals(1, LanrolorApi.getContacts(context).size());
        assertEquals(1, LanrolorApi.getReceivedMessages(context).size());
        List<SyncEventVM> events = LanrolorApi.getEvents(context);
        assertFalse(events.isEmpty());
        // The event's message is the assertion text, so a failed step shows its own reason.
        for (SyncEventVM event : events) {
            assertTrue(event.message, event.successful);
        }
    }

    @Test
    public void questionnaireRowsWithEmptyCellsAreRead() throws Exception {
        // A questionnaire as the survey file download stores and then parses it.
        Files.write(SurveyFactory.getSurveyFile(context, 3).toPath(), ("Type,Name,Text,SubType,Value\n"
                + "QUESTIONNAIRE,Poll,,,\n"
                + "SLIDER_STYLE,,,,\n"
                + "PROPERTY,Color,,,Red\n"
                + "BLOCK,Main,,,\n"
                + "QUESTION,AGE,How old are you?,NumericAnswer,\n"
                + "QUESTION,CITY,Where do you live?,OpenEndAnswer,\n"
                + "ASKLOGIC,,,And,\n"
                + "CONDITION,AGE,,,18\n").getBytes());
        // Without invalidating the cache, create could return an earlier survey 3 instead of
        // parsing the file just written.
        SurveyFactory.invalidateCache(context, 3);
        Survey survey = SurveyFactory.create(context, 3);
        // The SLIDER_STYLE row has only empty cells but still yields a style. The PROPERTY row
        // after it adds Color to that style, with Red taken from the Value column.
        assertEquals("Red", survey.questionnaire.sliderStyles.get(0).properties.get("Color"));
        // Index 1 is CITY, the question after AGE. The ASKLOGIC row with And, followed by
        // CONDITION AGE with value 18, is read as the expression "AGE = 18".
        assertEquals("AGE = 18", survey.questions.get(1).askLogic.expression);
    }

    @Test
    public void audioOfARespondentTheServerLacksIsMarkedFailed() throws Exception {
        TestSupport.loginAndSync(context, server);
        File folder = new File(LanrolorApi.getUserDir(context), "audio");
        folder.mkdirs();
        // A three-byte recording, sent in parts by the multipart upload.
        Files.write(new File(folder, "q1.mp4").toPath(), new byte[]{1, 2, 3});
        // The empty placeholder that a failed recording leaves has no parts: it goes whole.
        assertTrue(new File(folder, "AudiRecordingFailed.mp3").createNewFile());
        // The ids are kept so the same rows can be read back after the sync through a new facade.
        List<Long> ids = new ArrayList<>();
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            for (String name : new String[]{"q1.mp4", "AudiRecordingFailed.mp3"}) {
                ids.add(audio.create((f, realm) -> {
                    f.setFilename(name);
                    f.setSurveyId(1);
                    // 999 is a respondent id that the server does not hold.
                    f.setRespondentId(999);
                    f.setVariableName("Q1");
                    // Status is stored as the enum's ordinal, so it is compared by ordinal below
                    // as well.
                    f.setStatus(FileUploadStatus.Pending.ordinal());
                }).getId());
            }
        }

        // Both the multipart and the whole-file upload answer 404 "Respondent not found".
        TestSupport.sync(context, SyncManager.SyncType.INTERVIEW);
        // A new facade is opened after the sync to read the statuses the sync wrote.
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            for (long id : ids) {
                assertEquals(FileUploadStatus.Fail.ordinal(), audio.find(id).getStatus());
            }
        }
    }

    @Test
    public void aLookupTableThatCannotBeSavedLetsTheSyncFinish() {
        // Login only: the lookup table is downloaded by the FULL sync below, after the folder is
        // in place.
        assertTrue(TestSupport.login(context, server, "demo", "demo"));
        // A folder with content where the Cities table's data goes, so saving the download fails.
        assertTrue(new File(LanrolorApi.getUserDir(context), "lookuptables/Cities.csv/taken").mkdirs());

        TestSupport.sync(context, SyncManager.SyncType.FULL);
        // Survey 2 still ends up downloaded, so the failed table save did not stop the sync.
        assertTrue(LanrolorApi.getSurvey(context, 2).downloaded);
    }

    @Test
    public void aThemeFileThatCannotBeSavedFailsTheSync() {
        assertTrue(TestSupport.login(context, server, "demo", "demo"));
        // A folder with content where survey 1's head file goes, so saving the download fails.
        assertTrue(new File(SurveyFactory.getHeadFile(context, 1), "taken").mkdirs());
        // The reference starts as null, so the await below waits until the broadcast has arrived.
        AtomicReference<Boolean> success = new AtomicReference<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The extra defaults to true, so only an explicit false in the broadcast makes the
                // assertion pass.
                success.set(intent.getBooleanExtra("success", true));
            }
        }, new IntentFilter(SyncManager.QUEUE_PROCESSED_BROADCAST_EVENT));

        // The outcome is read from the queue-processed broadcast rather than from this call.
        LanrolorApi.startSync(context, SyncManager.SyncType.FULL);
        TestSupport.await(() -> success.get() != null);
        assertEquals(Boolean.FALSE, success.get());
    }
}
