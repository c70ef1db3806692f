/*
 * Tests MainActivity after a successful login. Its toolbar sync action must start a FULL sync on
 * the surveys screen and a MESSAGE sync after the drawer switches to messages, as seen in the
 * synchronization-start broadcasts. The logout row opens a confirmation dialog, and confirming it
 * finishes the activity, starts LoginActivity and ends the login. The helpers idle the main looper
 * after each click, and clickSync waits until no sync is running, so steps never overlap.
 */
package com.lanrolor.voxcomobile.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.lanrolor.LanrolorApi;
import com.lanrolor.TestSupport;
import com.lanrolor.network.SyncManager;
import com.lanrolor.network.SyncManager.SyncType;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SurveyServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(TestSupport.login(context, server, "demo", "demo"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the first fragment and menu setup finish before any test
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void clickDrawerRow(int position) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null.
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickSync() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Checking visibility first keeps a hidden sync action from passing the test.
        assertTrue(menu.findItem(R.id.action_sync).isVisible());
        menu.performIdentifierAction(R.id.action_sync, 0);
        // Waiting for the sync to end keeps the next click from starting while this sync still
        // runs.
        TestSupport.await(() -> !LanrolorApi.isSynchronizing());
    }

    @Test
    public void syncActionSyncsAllOnSurveysAndMessagesOnMessages() {
        List<Object> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each start broadcast adds its type, so the list holds the syncs in the order
                // they began.
                started.add(intent.getSerializableExtra("type"));
            }
        }, new IntentFilter(SyncManager.SYNCHRONIZATION_START_BROADCAST_EVENT));

        clickSync();
        // Row 1 switches to the messages screen, where the same action starts a MESSAGE sync.
        clickDrawerRow(1);
        clickSync();

        // Exactly two starts are expected, in this order.
        assertEquals(List.of(SyncType.FULL, SyncType.MESSAGE), started);
    }

    @Test
    public void logoutAfterConfirmationReturnsToLogin() {
        // Row 5 only opens the confirmation dialog, so the activity keeps running until the
        // positive button is clicked.
        clickDrawerRow(5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LanrolorApi.isLoggedIn(activity));
    }
}
