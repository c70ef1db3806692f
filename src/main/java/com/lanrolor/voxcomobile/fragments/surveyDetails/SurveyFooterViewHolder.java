/*
 * Holds the survey details footer's root view, which the details adapter makes clickable when it
 * binds the footer.
 */
package com.lanrolor.voxcomobile.fragments.surveyDetails;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class SurveyFooterViewHolder extends RecyclerView.ViewHolder {
    public final View mView;

    public SurveyFooterViewHolder(View view) {
        super(view);
        mView = view;
        ButterKnife.bind(this, view);
    }
}
