/*
 * Drives the app in Robolectric against a SurveyServer that setUp starts and tearDown stops around
 * each test, with the app logged in and synced in between. Every test opens MainActivity through
 * open(), which taps a drawer row. Most tests then find a Settings row by its displayed string
 * with row(), click it, and pass the launched intent to started(), which checks the target class
 * and builds that activity. layout() sizes a RecyclerView so its rows have views before they are
 * read. Each result is checked both on screen and against LanrolorApi or the server's recorded
 * state.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.logging.FLog;
import com.lanrolor.models.enums.FileUploadStatus;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.models.viewmodels.RespondentFileVM;
import com.lanrolor.models.viewmodels.SyncEventVM;
import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.network.SyncService;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.activities.settings.DebugLogDetailActivity;
import com.lanrolor.voxcomobile.activities.settings.DebugLogsActivity;
import com.lanrolor.voxcomobile.activities.settings.DeletedRespondentsActivity;
import com.lanrolor.voxcomobile.activities.settings.SyncHistoryActivity;
import com.lanrolor.voxcomobile.activities.settings.UnsynchronizedFilesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.SurveyServer;

/**
 * The Settings section, the screens it opens and the FAQ page, after a full sync against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SurveyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // loginAndSync is handed the running server, so the server must start first; each test
        // then begins logged in with the first sync done.
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        TestSupport.loginAndSync(context, server);
    }

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so no server is left running into the next test.
        server.stop();
    }

    @Test
    public void syncHistoryListsTheSyncsEvents() {
        MainActivity activity = open(3);
        row(activity, R.string.settings_action_sync_history).performClick();
        SyncHistoryActivity history = started(activity, SyncHistoryActivity.class);

        List<String> expected = new ArrayList<>();
        for (SyncEventVM event : LanrolorApi.getEvents(context)) {
            expected.add(event.type.toString());
        }
        RecyclerView list = (RecyclerView) history.findViewById(R.id.list);
        layout(list);
        List<String> shown = new ArrayList<>();
        // Position 0 is skipped, so only the rows from 1 on are compared with the events.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        // Guards against a pass where both lists are empty and so trivially equal.
        assertFalse(expected.isEmpty());
        // Both lists are sorted so display order does not matter, but duplicates still count: two
        // events of one type must show as two rows.
        Collections.sort(expected);
        Collections.sort(shown);
        assertEquals(expected, shown);
    }

    @Test
    public void debugLoggingTurnedOnWritesALogThatTheLogScreensShow() throws Exception {
        MainActivity activity = open(3);
        // Logging is on from the login; the user turns it off, the old logs go, and it is turned on.
        Thread worker = ReflectionHelpers.getField(FLog.getLogger().getLogger(), "logWorker");
        row(activity, R.string.settings_action_activate_logging).performClick();
        assertFalse(LanrolorApi.isDebugLogsEnabled(context));
        assertFalse(worker.isAlive());
        // Removes every existing log so that the later check for exactly one log file sees only
        // the log written after logging is turned back on.
        for (File file : LanrolorApi.getLogFiles()) {
            assertTrue(file.delete());
        }
        // Logs older than 60 days, a daily one and an interview's, go when logging starts.
        File oldLog = new File(LanrolorApi.getUserDir(context), "01-01-2020.log");
        File oldInterviewLog = new File(SurveyFactory.getSurveyDir(context, 1), "interview.01-01-2020.120000.yml");
        // createNewFile gives false when the file already exists, so both files must be new for
        // the test to start from a known state.
        assertTrue(oldLog.createNewFile() && oldInterviewLog.createNewFile());
        row(activity, R.string.settings_action_activate_logging).performClick();
        assertTrue(LanrolorApi.isDebugLogsEnabled(context));
        assertFalse(oldLog.exists() || oldInterviewLog.exists());
        // The log is written asynchronously, so the test polls until exactly one non-empty log
        // exists instead of reading it at once.
        TestSupport.await(() -> LanrolorApi.getLogFiles().size() == 1 && LanrolorApi.getLogFiles().get(0).length() > 0);
        File log = LanrolorApi.getLogFiles().get(0);

        row(activity, R.string.settings_action_view_logs).performClick();
        DebugLogsActivity logs = started(activity, DebugLogsActivity.class);
        RecyclerView list = (RecyclerView) logs.findViewById(R.id.list);
        layout(list);
        // Two adapter items are position 0 plus the one log, which is why the log row is read at
        // position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View logRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(log.getName(), ((TextView) logRow.findViewById(R.id.name)).getText().toString());
        logRow.performClick();

        DebugLogDetailActivity detail = started(logs, DebugLogDetailActivity.class);
        // The detail content is the first child of content_frame, a ScrollView whose own first
        // child is the TextView holding the log text.
        ScrollView scroll = (ScrollView) ((ViewGroup) detail.findViewById(R.id.content_frame)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("LanrolorMobileOffline v"));
    }

    @Test
    public void aRespondentDeletedOnTheServerShowsOnDeletedRespondents() {
        // Removes respondent 1 of survey 1 on the server; the second full sync is what lets the
        // app learn it is gone.
        server.removeRespondent(1, 1);
        TestSupport.sync(context, SyncType.FULL);

        MainActivity activity = open(3);
        row(activity, R.string.respondents_historical_data).performClick();
        DeletedRespondentsActivity deleted = started(activity, DeletedRespondentsActivity.class);
        ListView list = (ListView) ((ViewGroup) deleted.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Respondent 1, survey 1\n"));
    }

    @Test
    public void aRefusedUploadShowsOnUnsynchronizedFilesAndItsRetrySendsIt() throws Exception {
        // A file answer of respondent 2, stored as RespondentFileManager.addFile stores it.
        byte[] bytes = "a picture of the shop".getBytes();
        File file = new File(LanrolorApi.getUserDir(context), "20240115_090000000.txt");
        Files.write(file.toPath(), bytes);
        try (RespondentFacade respondents = new RespondentFacade(context);
             RespondentFileFacade files = new RespondentFileFacade(context)) {
            // Only the local id is kept, and the link below is made through a query on the create
            // callback's own realm, so the respondent linked belongs to the realm doing the write.
            long id = respondents.find(2, 1).getId();
            files.create((b, realm) -> {
                b.setFilename(file.getName());
                b.setSurveyId(1);
                b.setRespondent(realm.where(RealmRespondent.class).equalTo("id", id).findFirst());
                b.setMediaType("text/plain");
                b.setSize(file.length());
                b.setVariableName("Q3");
                // The status is stored as the enum's ordinal; Pending makes the next sync try to
                // upload the file.
                b.setStatus(FileUploadStatus.Pending.ordinal());
            });
        }
        // The content is 21 bytes, over a limit of 10, so the server refuses the upload during the
        // full sync that follows.
        server.setMaxFileSize(10);
        TestSupport.sync(context, SyncType.FULL);

        MainActivity activity = open(3);
        row(activity, R.string.unsynchronized_files).performClick();
        UnsynchronizedFilesActivity unsynchronized = started(activity, UnsynchronizedFilesActivity.class);
        ListView list = (ListView) ((ViewGroup) unsynchronized.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        RespondentFileVM shown = (RespondentFileVM) list.getAdapter().getItem(0);
        assertEquals(file.getName(), shown.filename);
        assertEquals("HTTP 404: File size too large", shown.reason);
        // Opening it shares a copy in the app's private cache with the viewer, none on shared storage.
        shown.openFile(unsynchronized);
        assertEquals("content://com.lanrolor.voxcomobile.fileprovider/cache/" + file.getName(),
                shadowOf(unsynchronized).getNextStartedActivity().getData().toString());

        server.setMaxFileSize(Long.MAX_VALUE);
        // With the limit lifted, the screen's sync menu action retries the upload; the list
        // empties asynchronously, so the test polls for it.
        assertTrue(shadowOf(unsynchronized).clickMenuItem(R.id.action_sync));
        TestSupport.await(() -> list.getAdapter().getCount() == 0);
        // The server must hold exactly the bytes written to disk, under a key built from two ids
        // and the file name.
        assertArrayEquals(bytes, server.getUploads().get("files/1/2/" + file.getName()));
    }

    @Test
    public void faqPageLoadsTheUnzippedFaqFile() {
        MainActivity activity = open(2);
        // Drawer row 2 opens the FAQ, whose fragment view is the WebView itself.
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        File faq = new File(LanrolorApi.getSurveyEngineDir(context), "faq/faq.html");
        // A non-empty file shows the sync put the FAQ in the survey engine folder; the page must
        // have loaded that exact file URI.
        assertTrue(faq.length() > 0);
        assertEquals(Uri.fromFile(faq).toString(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void turningAutoSyncOffAsksFirstThenStoresIt() throws Exception {
        MainActivity activity = open(3);
        View autoSync = row(activity, R.string.settings_automatic_synchronization);
        autoSync.performClick();

        // Tapping the row while auto sync is on opens a confirmation dialog, and the setting must
        // stay on until the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(LanrolorApi.isAutoSyncEnabled(context));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        assertFalse(LanrolorApi.isAutoSyncEnabled(context));
        assertFalse(((Switch) autoSync.findViewById(R.id.switch_control)).isChecked());

        // A tick of the sync service's timer starts no survey sync while it is off.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // SyncTimerTask is a private nested class reached by reflection; its constructor is given
        // the service as its only argument, and run() is called directly instead of waiting for a
        // timer tick.
        ReflectionHelpers.callConstructor(Class.forName(SyncService.class.getName() + "$SyncTimerTask").asSubclass(TimerTask.class),
                ClassParameter.from(SyncService.class, service)).run();
        assertFalse(LanrolorApi.isSynchronizing());
    }

    /** The main screen with the drawer row at the index tapped (2 FAQ, 3 Settings). */
    private static MainActivity open(int index) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(index).itemView.performClick();
        TestSupport.await(() -> true);
        return activity;
    }

    /** The Settings row with the given name. */
    private static View row(MainActivity activity, int name) {
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
        layout(list);
        // Only children that exist are searched, which is why layout() runs first; children
        // without a name view are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(activity.getString(name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + activity.getString(name));
    }

    /** Lays the list out tall enough for every row to have a view. */
    private static void layout(RecyclerView list) {
        // Both specs are EXACTLY, so the list takes 480 by 10000 whatever its rows ask for;
        // measure has to come before layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
    }

    /**
     * Consumes the next intent started by from, checks that it targets type, and builds a new
     * instance of type from that same intent, so its extras reach the activity. Each call takes
     * one started intent.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
