/*
 * Checks the survey list that MainActivity shows first, after setUp starts a SurveyServer and logs
 * in and syncs against it, and before tearDown stops it. The test waits for the synced surveys to
 * appear, then picks filter entry 1 and expects both surveys hidden and the filtered-out row
 * shown. It then returns to entry 0, taps a survey, and checks the detail intent and the id it
 * carries.
 */
package com.lanrolor.voxcomobile.fragments.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.lanrolor.TestSupport;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.activities.survey.SurveyDetailActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveysFragmentTest {

    private SurveyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginAndSync(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listShowsTheSurveysFiltersThemAndOpensOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
        // The list fills asynchronously after the activity starts, so the test polls until it does
        // rather than reading it at once.
        TestSupport.await(() -> TestSupport.texts(list).contains("City poll"));
        assertTrue(TestSupport.texts(list).contains("Customer feedback"));

        // Neither survey has reached its objective.
        Spinner filter = (Spinner) list.findViewById(R.id.filter);
        filter.setSelection(1);
        // The spinner's selection reaches its listener through the main looper, so the looper is
        // idled before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = TestSupport.texts(list);
        assertFalse(texts.contains("Customer feedback"));
        assertFalse(texts.contains("City poll"));
        assertTrue(texts.contains(activity.getString(R.string.list_filtered_out)));

        filter.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.childWithText(list, "Customer feedback").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The survey's id must arrive as the long extra "id"; 0 is what a missing extra would
        // give.
        assertEquals(1, intent.getLongExtra("id", 0));
    }
}
