/*
 * Runs InterviewActivity under Robolectric against a local SurveyServer. Each test logs in and
 * syncs in setUp, starts an interview with TestSupport.startInterview, and then acts as the survey
 * page by sending its HTTP requests through TestSupport.page: preflight, save, quit, ready, audio
 * recording, file dialog and lookup table. Results are checked three ways: whether the activity is
 * finishing, the respondent and file records read back through the facades, and what the server
 * received. Two nested shadows replace the location client and the media recorder, but only in
 * tests that list them in @Config.
 */
package com.lanrolor.voxcomobile.activities.survey;

import static com.lanrolor.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.LookupTableFacade;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.surveyengine.SurveyEngine;
import com.lanrolor.surveyengine.views.SurveyFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import server.SurveyServer;

/**
 * Interviews as the interviewer runs them after a full sync: InterviewActivity started as the
 * survey screens start it, the survey page played by its requests to the engine's server.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewActivityTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown.
     */
    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server must be running before loginAndSync, because the login and the sync both talk
        // to it.
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        TestSupport.loginAndSync(context, server);
    }

    @After
    public void tearDown() {
        // A quit can start an upload sync, so teardown waits for it to end before the server goes
        // away.
        TestSupport.await(() -> !LanrolorApi.isSynchronizing());
        server.stop();
    }

    @Test
    public void newInterviewIsCompletedAndUploaded() throws Exception {
        // The arguments are the survey (1), the respondent id (0, which gives a new respondent
        // with no answers, as the next preflight shows) and preview mode (false).
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, false);
        long id = engine(interview).respondent.id;
        // A new respondent's preflight carries no "answers" key at all.
        assertFalse(page("GET", "/preflight", null).body().string().contains("\"answers\""));
        assertEquals(200, page("POST", "/save", TestSupport.SAVE_BODY).code());
        // In these tests disposition=1 ends as Completed, disposition=4 as Interrupted, and
        // disposition=2 with discard=true only closes the interview before teardown.
        assertEquals(200, page("GET", "/quit?disposition=1", null).code());
        assertTrue(interview.get().isFinishing());
        // The quit starts the upload in the background, so the checks below wait for it to finish.
        TestSupport.await(() -> !LanrolorApi.isSynchronizing());
        // The finished activity goes away, which must not undo the uploaded final state.
        interview.pause().stop().destroy();

        RealmRespondent respondent = respondent(id);
        assertEquals(DispositionCode.Completed, respondent.getDispositionCode());
        assertTrue(respondent.isSynchronizedWithServer());
        // Debug logging is on from the login: the interview's log starts with its header lines.
        File log = LanrolorApi.getLogFiles().stream().filter(f -> f.getName().startsWith("interview.")).findFirst().get();
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("# Survey"));
        assertEquals("Completed", serverRespondent(respondent.getRespondentId()).get("Disposition").getAsString());
        assertTrue(server.getAnswers(respondent.getRespondentId()).toString().contains("\"Ann\""));
        // Auto sync must not stay paused once the interview has ended.
        assertFalse(LanrolorApi.isAutoSyncPaused());
    }

    @Test
    public void interruptMenuAbandonsTakesAnAppointmentPausesOrReturns() throws Exception {
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, false);
        long abandoned = engine(interview).respondent.id;
        // Item 3 returns to the interview: the activity keeps running and the page still answers
        // its requests.
        chooseFromInterruptMenu(interview, 3);
        assertFalse(interview.get().isFinishing());
        assertEquals(200, page("GET", "/preflight", null).code());
        // Item 0 abandons the interview, and the respondent is stored as Dropped.
        chooseFromInterruptMenu(interview, 0);
        assertTrue(interview.get().isFinishing());
        assertEquals(DispositionCode.Dropped, respondent(abandoned).getDispositionCode());

        interview = TestSupport.startInterview(context, 1, 0, false);
        long appointed = engine(interview).respondent.id;
        // Item 1 opens a date picker, and confirming it stores Interrupted with an appointment
        // date.
        chooseFromInterruptMenu(interview, 1);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        assertTrue(interview.get().isFinishing());
        assertEquals(DispositionCode.Interrupted, respondent(appointed).getDispositionCode());
        assertNotNull(respondent(appointed).getAppointmentDate());

        interview = TestSupport.startInterview(context, 1, 0, false);
        long paused = engine(interview).respondent.id;
        // Item 2 pauses the interview: the respondent is Interrupted but gets no appointment date.
        chooseFromInterruptMenu(interview, 2);
        assertTrue(interview.get().isFinishing());
        assertEquals(DispositionCode.Interrupted, respondent(paused).getDispositionCode());
        assertNull(respondent(paused).getAppointmentDate());
    }

    @Test
    public void pausedInterviewResumesWithTheAnswersOfTheSync() throws Exception {
        long id;
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // find(2, 1) gives the synced respondent whose answers the server holds under 2. The
            // final check reads those answers back.
            id = respondents.find(2, 1).getId();
        }
        // Passing the local id instead of 0 resumes that respondent, so the preflight carries the
        // answers from the sync.
        TestSupport.startInterview(context, 1, id, false);
        JsonObject preflight = JsonParser.parseString(page("GET", "/preflight", null).body().string()).getAsJsonObject();
        assertEquals(id, preflight.getAsJsonObject("respondent").get("id").getAsLong());
        // Path into the preflight JSON: answers[0].matrices[0].mentions[0].value.
        assertEquals("Bob", preflight.getAsJsonArray("answers").get(0).getAsJsonObject().getAsJsonArray("matrices").get(0)
                .getAsJsonObject().getAsJsonArray("mentions").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(200, page("GET", "/quit?disposition=4", null).code());
        TestSupport.await(() -> !LanrolorApi.isSynchronizing());
        assertEquals(DispositionCode.Interrupted, respondent(id).getDispositionCode());
        assertTrue(server.getAnswers(2).toString().contains("\"Bob\""));
    }

    @Test
    public void previewStoresNothing() throws Exception {
        // Both counts are taken before the preview so they can be compared after it.
        int respondents = respondentCount();
        File answers = new File(LanrolorApi.getUserDir(context), "answers");
        int answerFiles = answers.list().length;
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, true);
        JsonObject preflight = JsonParser.parseString(page("GET", "/preflight", null).body().string()).getAsJsonObject();
        // A preview runs with respondent id 0, so no respondent record backs it.
        assertEquals(0, preflight.getAsJsonObject("respondent").get("id").getAsLong());
        assertEquals(200, page("POST", "/save", TestSupport.SAVE_BODY).code());
        // The page's quit without a disposition ends a preview at once.
        assertEquals(200, page("GET", "/quit", null).code());
        assertTrue(interview.get().isFinishing());
        // Unlike a real quit, ending a preview starts no sync.
        assertFalse(LanrolorApi.isSynchronizing());
        interview.pause().stop().destroy();
        assertEquals(respondents, respondentCount());
        assertEquals(answerFiles, answers.list().length);
    }

    @Test
    @Config(shadows = ShadowFusedLocationProviderClient.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void audioFileAndLocationAreStoredAndUploaded() throws Exception {
        // Permissions are granted up front, so the interview can record and locate without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, false);
        SurveyEngine engine = engine(interview);
        long id = engine.respondent.id;

        // The page asks for the location; the device hands the fix to the callback.
        assertEquals(200, page("GET", "/ready?collectLocation=true", null).code());
        TestSupport.await(() -> ShadowFusedLocationProviderClient.callback != null);
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        ShadowFusedLocationProviderClient.callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        // The microphone writes the file the recorder was given.
        assertEquals(200, page("GET", "/audiorecording/start?questionName=Q1&matrix=0", null).code());
        // The recorder's private outputFile is read by reflection so the test can write the three
        // bytes where the engine expects them.
        Files.write(new File((String) ReflectionHelpers.getField(engine.recorder, "outputFile")).toPath(), new byte[]{1, 2, 3});
        assertEquals(200, page("GET", "/audiorecording/stop", null).code());
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            List<RealmAudioFile> files = audio.findAll(id);
            assertEquals(1, files.size());
            assertEquals("Q1", files.get(0).getVariableName());
            // The audio file stays Pending until an upload sync sends it.
            assertEquals(FileUploadStatus.Pending.ordinal(), files.get(0).getStatus());
        }

        // The file chooser returns the picked photo; the device knows its type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        assertEquals(200, page("GET", "/filedialog/open?variableName=RECEIPT&mimeType=jpg&matrix=0", null).code());
        TestSupport.await(() -> true);
        ShadowActivity activity = shadowOf(interview.get());
        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        // receiveResult below hands the result back against this started intent, with this request
        // code.
        assertEquals(43472, chooser.requestCode);
        // No camera app here: the chooser offers no capture option rather than a null one.
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        File picked = new File(context.getCacheDir(), "receipt.jpg");
        // A real 4x4 JPEG is written, so the picked file is a valid image.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        activity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked file is stored in the background, so the test polls until its record appears.
        TestSupport.await(() -> respondentFiles(id).size() == 1);
        RealmRespondentFile file = respondentFiles(id).get(0);
        assertEquals("RECEIPT", file.getVariableName());
        assertEquals(FileUploadStatus.Pending.ordinal(), file.getStatus());

        assertEquals(200, page("POST", "/save", TestSupport.SAVE_BODY).code());
        assertEquals(200, page("GET", "/quit?disposition=1", null).code());
        TestSupport.await(() -> !LanrolorApi.isSynchronizing());
        RealmRespondent respondent = respondent(id);
        assertEquals(45.5, respondent.getLatitude(), 0);
        assertEquals(-73.6, respondent.getLongitude(), 0);
        // The uploads are keyed as "audio/1/<respondentId>/Q1" and
        // "files/1/<respondentId>/<filename>".
        String uploaded = "1/" + respondent.getRespondentId() + "/";
        assertTrue(server.getUploads().containsKey("audio/" + uploaded + "Q1"));
        assertTrue(server.getUploads().containsKey("files/" + uploaded + file.getFilename()));
    }

    @Test
    @Config(shadows = ShadowFusedLocationProviderClient.class)
    public void coarseLocationAloneIsCollectedWithoutAskingAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Cleared so the await below waits for this test's registration and not for a callback
        // kept in the static field from an earlier test.
        ShadowFusedLocationProviderClient.callback = null;
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, false);
        assertEquals(200, page("GET", "/ready?collectLocation=true", null).code());
        TestSupport.await(() -> ShadowFusedLocationProviderClient.callback != null);
        // With coarse location already granted, the activity collects the location without asking
        // for any permission.
        assertNull(shadowOf(interview.get()).getLastRequestedPermission());
        assertEquals(200, page("GET", "/quit?disposition=2&discard=true", null).code());
    }

    @Test
    @Config(shadows = ShadowFailingMediaRecorder.class)
    public void aFailedRecordingFreesTheMicrophoneForTheNext() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<InterviewActivity> interview = TestSupport.startInterview(context, 1, 0, false);
        SurveyEngine engine = engine(interview);
        long id = engine.respondent.id;

        // The microphone cannot be set up: nothing is stored for the question.
        ShadowFailingMediaRecorder.fail = true;
        assertEquals(200, page("GET", "/audiorecording/start?questionName=Q1&matrix=0", null).code());
        try (AudioFileFacade audio = new AudioFileFacade(context)) {
            assertEquals(0, audio.findAll(id).size());
        }

        // It works again, but the stop of a too short recording fails; the next question records.
        ShadowFailingMediaRecorder.fail = false;
        assertEquals(200, page("GET", "/audiorecording/start?questionName=Q2&matrix=0", null).code());
        // The MediaRecorder is grabbed before the stop so its state can be checked after the
        // failure.
        MediaRecorder failed = ReflectionHelpers.getField(engine.recorder, "mediaRecorder");
        ShadowFailingMediaRecorder.fail = true;
        // The stop throws, and the page gets a 500.
        assertEquals(500, page("GET", "/audiorecording/stop", null).code());
        // The failed recorder is still released, which frees the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(failed)).getState());
        ShadowFailingMediaRecorder.fail = false;
        assertEquals(200, page("GET", "/audiorecording/start?questionName=Q3&matrix=0", null).code());
        // The new recording gets its own output file, named after Q3.
        assertTrue(String.valueOf((Object) ReflectionHelpers.getField(engine.recorder, "outputFile")).contains("Q3_"));
        assertEquals(200, page("GET", "/quit?disposition=2&discard=true", null).code());
    }

    @Test
    public void lookupTableQuestionPagesTheSyncedTable() throws Exception {
        TestSupport.startInterview(context, 2, 0, false);
        String params = "{\"pageStart\":1,\"pageLength\":1,\"search\":\"\",\"excludeSelected\":false,\"includeSelected\":false,"
                + "\"searchableColumns\":[],\"sortColumns\":[\"City\"],\"selected\":[],\"sortAsc\":false}";
        // pageStart is zero-based: with pageLength 1 and a descending sort on City, the request
        // returns index 1 of three rows.
        JsonObject result = JsonParser.parseString(page("GET", "/lookuptable?tableId=Cities&requestId=7&params="
                + URLEncoder.encode(params, "UTF-8"), null).body().string()).getAsJsonObject();
        // The requestId is echoed back as a string, so the page can match each answer to its
        // request.
        assertEquals("7", result.get("requestId").getAsString());
        JsonObject page = result.getAsJsonObject("page");
        assertEquals(3, page.get("totalRows").getAsLong());
        assertEquals(1, page.getAsJsonArray("rows").size());
        // Toronto, Quebec, Montreal: the second row of the descending sort.
        assertTrue(page.getAsJsonArray("rows").get(0).toString().contains("\"Quebec\""));

        // Names with a space, stored as the lookup table sync stores them.
        try (LookupTableFacade tables = new LookupTableFacade(context)) {
            tables.setData("Postal codes", new String[]{"Postal code", "City"},
                    Arrays.asList(new String[]{"H2X", "Montreal"}, new String[]{"M5V", "Toronto"}));
        }
        // The space in the table id travels URL-encoded as %20. The replace also switches the sort
        // column to "Postal code".
        page = JsonParser.parseString(page("GET", "/lookuptable?tableId=Postal%20codes&requestId=8&params="
                + URLEncoder.encode(params.replace("City", "Postal code"), "UTF-8"), null)
                .body().string()).getAsJsonObject().getAsJsonObject("page");
        assertEquals(2, page.get("totalRows").getAsLong());
        // M5V, H2X: the second row of the descending sort.
        assertTrue(page.getAsJsonArray("rows").get(0).toString().contains("\"H2X\""));
        assertEquals(200, page("GET", "/quit?disposition=2&discard=true", null).code());
    }

    /** Stands in for Play services' location: keeps the callback GeoLocator registers. */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        /**
         * Static, so a test can reach the callback that the activity registered and hand it a fix
         * directly.
         */
        static LocationCallback callback;

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            ShadowFusedLocationProviderClient.callback = callback;
            // Returns a task that has already succeeded, so code waiting on the request goes on at
            // once.
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Leaves the stored callback in place, so only the tests themselves clear it.
            return Tasks.forResult(null);
        }
    }

    /** A device's microphone: stop fails unless recording, and prepare and stop fail while the flag is up. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static, so a test can raise or lower it between requests while the interview holds its
         * own recorder.
         */
        static boolean fail;

        @Implementation
        @Override
        protected void prepare() {
            if (fail) {
                throw new IllegalStateException("prepare failed");
            }
            // The parent moves the shadow's state forward, as a real prepare would.
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // A stop also fails when start was never reached, for example after a failed prepare.
            if (fail || getState() != STATE_RECORDING) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    private static SurveyEngine engine(ActivityController<InterviewActivity> interview) {
        // Throws if no fragment is attached under the "SurveyFragment" tag.
        return ((SurveyFragment) interview.get().getSupportFragmentManager().findFragmentByTag("SurveyFragment")).engine;
    }

    /** The back button, then a choice of the interrupt menu. */
    private static void chooseFromInterruptMenu(ActivityController<InterviewActivity> interview, int item) {
        interview.get().onBackPressed();
        TestSupport.await(() -> true);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestSupport.await(() -> true);
    }

    private RealmRespondent respondent(long id) {
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // The unmanaged copy is returned because try-with-resources closes the facade, and a
            // managed Realm object cannot be read after its Realm is closed.
            return respondents.copyFromRealm(respondents.find(id));
        }
    }

    private int respondentCount() {
        try (RespondentFacade respondents = new RespondentFacade(context)) {
            // Counts the respondents that findAll(1) returns. The preview test compares this count
            // before and after.
            return respondents.findAll(1).size();
        }
    }

    private List<RealmRespondentFile> respondentFiles(long id) {
        try (RespondentFileFacade files = new RespondentFileFacade(context)) {
            // Copied out for the same reason as in respondent, since the list is read after the
            // facade closes.
            return files.copyFromRealm(files.findAll(id, 1));
        }
    }

    private JsonObject serverRespondent(long id) {
        // Scans the server's respondents for survey 1 one by one.
        for (JsonObject respondent : server.getRespondents(1)) {
            if (respondent.get("Id").getAsLong() == id) {
                return respondent;
            }
        }
        // Returns null when the id is missing, and the caller's get("Disposition") then throws.
        return null;
    }
}
