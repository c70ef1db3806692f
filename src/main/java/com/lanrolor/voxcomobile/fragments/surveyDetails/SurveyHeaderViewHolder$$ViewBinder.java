/*
 * Finds the name and id TextViews of a SurveyHeaderViewHolder by layout id, throwing if either is
 * missing, and stores them in the target. unbind clears both fields.
 */
package com.lanrolor.voxcomobile.fragments.surveyDetails;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class SurveyHeaderViewHolder$$ViewBinder<T extends SurveyHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.id, "field 'mIdView'");
    target.mIdView = finder.castView(view, R.id.id, "field 'mIdView'");
  }

  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mIdView = null;
  }
}
