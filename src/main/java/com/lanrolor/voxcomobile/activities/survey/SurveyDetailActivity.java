package com.lanrolor.voxcomobile.activities.survey;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.shared.ActionBarSyncActivity;
import com.lanrolor.voxcomobile.fragments.attributes.Attribute;
import com.lanrolor.voxcomobile.fragments.respondents.RespondentsFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;
import com.lanrolor.voxcomobile.fragments.shared.SurveyViewPageAdapter;

/**
 * Shows the survey given by the "id" extra in tabs: details, respondents and, when the survey has
 * quotas, quotas. The toolbar carries the survey name and the base class's sync action, which
 * syncs FULL by default.
 */
public class SurveyDetailActivity extends ActionBarSyncActivity implements OnListFragmentInteractionListener {
    private long mSurveyId;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class finishes the activity and opens login when the app is not set up, as in
        // a new process; the survey can't be read then.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_survey_detail);

        mSurveyId = getIntent().getLongExtra("id", 0);
        SurveyVM survey = LanrolorApi.getSurvey(this, mSurveyId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(survey.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The pager adapter has no page titles; the tabs are added here and their count sizes the
        // adapter, so the quotas page exists only with its tab.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.survey_detail_tab_details));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.survey_detail_tab_respondents));
        if (survey.hasQuotas(this)) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.survey_details_quotas));
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SurveyViewPageAdapter(getSupportFragmentManager(), mSurveyId, tabLayout.getTabCount()));
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Attribute action codes from the details tab: 1 shows respondents, 2 shows quotas, 3 starts
     * a new interview after the survey checks, 4 previews the questionnaire. A respondent resumes
     * its interview. The footer reports null, which does nothing.
     */
    @Override
    public void onListFragmentInteraction(Object item) {
        if (item instanceof Attribute) {
            switch (((Attribute) item).action) {
                case 1:
                    mViewPager.setCurrentItem(1);
                    break;
                case 2:
                    mViewPager.setCurrentItem(2);
                    break;
                case 3:
                    RespondentsFragment.startSurvey(this, LanrolorApi.getSurvey(this, mSurveyId));
                    break;
                case 4:
                    startInterview(0, true);
                    break;
            }
        } else if (item instanceof RespondentVM) {
            startInterview(((RespondentVM) item).id, false);
        }
    }

    private void startInterview(long respondentId, boolean simulate) {
        Intent intent = new Intent(this, InterviewActivity.class);
        intent.putExtra("id", mSurveyId);
        intent.putExtra("respondentId", respondentId);
        intent.putExtra("simulate", simulate);
        startActivity(intent);
    }
}
