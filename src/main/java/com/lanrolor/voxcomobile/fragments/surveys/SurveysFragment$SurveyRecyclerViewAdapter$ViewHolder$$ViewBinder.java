/*
 * Binds the six widgets of a survey list row to the matching fields of its ViewHolder through
 * ButterKnife's Finder, and clears them again on unbind. bind looks up each view in source by
 * resource id and casts it to the field's declared type. unbind nulls the same six fields so the
 * holder no longer refers to the row's views.
 */
package com.lanrolor.voxcomobile.fragments.surveys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.views.DonutChartView;

public class SurveysFragment$SurveyRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends SurveysFragment.SurveyRecyclerViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error when the id is absent from source, so every id here
    // must exist in the row layout; the quoted text names the field in that error.
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.id, "field 'mIdView'");
    target.mIdView = finder.castView(view, R.id.id, "field 'mIdView'");
    view = finder.findRequiredView(source, R.id.downloaded, "field 'mDownloadedView'");
    target.mDownloadedView = finder.castView(view, R.id.downloaded, "field 'mDownloadedView'");
    view = finder.findRequiredView(source, R.id.donut, "field 'mDonutView'");
    target.mDonutView = finder.castView(view, R.id.donut, "field 'mDonutView'");
    view = finder.findRequiredView(source, R.id.completed, "field 'mCompletedView'");
    target.mCompletedView = finder.castView(view, R.id.completed, "field 'mCompletedView'");
    view = finder.findRequiredView(source, R.id.isnew, "field 'mNewView'");
    target.mNewView = finder.castView(view, R.id.isnew, "field 'mNewView'");
  }

  /**
   * Must clear exactly the fields set in bind; a field left out would keep its view referenced
   * after unbinding.
   */
  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mIdView = null;
    target.mDownloadedView = null;
    target.mDonutView = null;
    target.mCompletedView = null;
    target.mNewView = null;
  }
}
