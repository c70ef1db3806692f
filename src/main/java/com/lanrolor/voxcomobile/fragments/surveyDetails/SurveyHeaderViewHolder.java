/*
 * Holds the survey details header row: the root view plus the name and id text views.
 * ButterKnife.bind fills these in from the layout, and the adapter then writes the survey's name
 * and id into them.
 */
package com.lanrolor.voxcomobile.fragments.surveyDetails;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class SurveyHeaderViewHolder extends RecyclerView.ViewHolder {

    public final View mView;

    @Bind(R.id.name) TextView mNameView;
    @Bind(R.id.id) TextView mIdView;

    public SurveyHeaderViewHolder(View view) {
        super(view);
        mView = view;
        ButterKnife.bind(this, view);
    }
}
