/*
 * Opens SurveyDetailActivity the way the app does: after a login and sync, setUp taps a survey in
 * MainActivity's list and builds the detail activity from the intent that tap started. Each test
 * moves to a tab with tab(), which selects the TabLayout tab, runs the main looper and returns the
 * RecyclerView of the first fragment of the given class. Checks then read the rendered texts
 * through TestSupport.texts.
 */
package com.lanrolor.voxcomobile.activities.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrolor.TestSupport;
import com.lanrolor.csvprocessor.SurveyFactory;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.main.MainActivity;
import com.lanrolor.voxcomobile.fragments.quotas.QuotasFragment;
import com.lanrolor.voxcomobile.fragments.respondents.RespondentsFragment;
import com.lanrolor.voxcomobile.fragments.surveyDetails.SurveyDetailsFragment;
import com.lanrolor.voxcomobile.views.DonutChartView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.SurveyServer;

/**
 * A RecyclerView only binds the rows that fit on screen, so a tall screen lets every checked row
 * be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SurveyDetailActivityTest {

    private SurveyServer server;
    private SurveyDetailActivity activity;

    /** After a sync, taps "Customer feedback" (survey 1) in the surveys list and starts the screen MainActivity asked for. */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginAndSync(RuntimeEnvironment.getApplication(), server);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView surveys = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
        // The list fills after the sync's data loads, so the test polls until the survey's row
        // shows.
        TestSupport.await(() -> TestSupport.texts(surveys).contains("Customer feedback"));
        TestSupport.childWithText(surveys, "Customer feedback").performClick();
        // The next intent MainActivity started is the one the tap sent.
        activity = Robolectric.buildActivity(SurveyDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the work that the detail activity queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws an AssertionError when no fragment of that class is attached after the tab change.
     */
    private RecyclerView tab(int position, Class<? extends Fragment> page) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.list);
            }
        }
        // The failure names the missing fragment class.
        throw new AssertionError("no " + page.getSimpleName());
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void detailsShowTheSurvey() {
        assertEquals("Customer feedback", title());
        List<String> texts = TestSupport.texts(tab(0, SurveyDetailsFragment.class));
        assertTrue(texts.toString(), texts.contains("Survey ID: 1"));
        assertTrue(texts.contains("Two questions about surveys"));
        assertTrue(texts.contains(activity.getString(R.string.survey_details_start_survey)));
        // Respondents on the device: 2 in all.
        assertEquals("2", texts.get(texts.indexOf(activity.getString(R.string.survey_details_total)) + 1));
    }

    @Test
    public void respondentsAreListedAndTheSortChangesTheirOrder() {
        RecyclerView list = tab(1, RespondentsFragment.class);
        // Newest change first: respondent 2 was modified after respondent 1.
        assertEquals(List.of("ID: 2", "Bob", "ID: 1", "Ann"), respondents(list));

        // Pressing sort flips the order, so respondent 1 now comes first.
        list.findViewById(R.id.sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ID: 1", "Ann", "ID: 2", "Bob"), respondents(list));
    }

    /** Each respondent row's id and the value of its "First name" column row. */
    private static List<String> respondents(RecyclerView list) {
        // This relies on each "First name" label being followed directly by its value text. A
        // label in last place would go past the end of the list.
        List<String> texts = TestSupport.texts(list);
        List<String> respondents = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).startsWith("ID: ")) {
                respondents.add(texts.get(i));
            } else if (texts.get(i).equals("First name")) {
                respondents.add(texts.get(i + 1));
            }
        }
        return respondents;
    }

    @Test
    public void quotasTabShowsTheQuotas() {
        RecyclerView quotas = tab(2, QuotasFragment.class);
        List<String> texts = TestSupport.texts(quotas);
        // The global quota's donut: 1 completed, 9 to do.
        List<DonutChartView.ColoredVector> slices = ((DonutChartView) quotas.findViewById(R.id.donut)).getValues();
        assertEquals(1, slices.get(0).value, 0);
        assertEquals(9, slices.get(1).value, 0);
        // The to-do the sort uses: 9 left of both the global and the interviewer's objective.
        assertEquals(9, ((QuotasFragment.QuotaRecyclerViewAdapter) quotas.getAdapter()).getItems().get(0).todo, 0);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.quotas_global_objective)));
        assertTrue(texts.contains("Completed: 1 / 10"));
        assertTrue(texts.contains("Likes surveys"));
        assertTrue(texts.contains("Completed: 1 / 5"));
    }

    @Test
    public void startRowOfASurveyNotDownloadedSaysSo() {
        RecyclerView details = tab(0, SurveyDetailsFragment.class);
        View start = TestSupport.childWithText(details, activity.getString(R.string.survey_details_start_survey));
        // The row shows only while the files are there; they are gone by the tap.
        assertTrue(SurveyFactory.getSurveyFile(activity, 1).delete());
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the title of the latest dialog through the appcompat alert title id.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.survey_not_downloaded), title.getText().toString());
        // No interview was started: the tap only showed the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
