/*
 * Supplies the pages of a per-survey pager. Page 0 is survey details, 1 is respondents and 2 is
 * quotas. Each request creates a new fragment that carries the survey id under the "id" argument
 * key. The page count is whatever tabCount the caller passes in.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanrolor.voxcomobile.fragments.quotas.QuotasFragment;
import com.lanrolor.voxcomobile.fragments.respondents.RespondentsFragment;
import com.lanrolor.voxcomobile.fragments.surveyDetails.SurveyDetailsFragment;

public class SurveyViewPageAdapter extends FragmentStatePagerAdapter {
    int mTabCount;
    long mSurveyId;

    public SurveyViewPageAdapter(FragmentManager fm, long surveyId, int tabCount) {
        super(fm);
        mSurveyId = surveyId;
        mTabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment gets its own Bundle, and the target fragments read the id back with the
        // "id" key.
        Bundle args = new Bundle();
        args.putLong("id", mSurveyId);
        switch (position) {
            case 0: {
                SurveyDetailsFragment fragment = new SurveyDetailsFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case 1: {
                RespondentsFragment fragment = new RespondentsFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case 2: {
                QuotasFragment fragment = new QuotasFragment();
                fragment.setArguments(args);
                return fragment;
            }

            // Any position other than 0, 1 or 2 returns null, so a tabCount above 3 would ask for
            // pages that do not exist.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mTabCount;
    }
}
