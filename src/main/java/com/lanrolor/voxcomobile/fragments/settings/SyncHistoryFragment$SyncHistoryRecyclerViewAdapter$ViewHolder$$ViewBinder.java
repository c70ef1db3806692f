/*
 * Looks up the four child views of a sync history row by id and assigns them to the holder's name,
 * id, success icon and date fields, failing with the quoted field name if a view is missing.
 * unbind sets the same four fields back to null, so the holder no longer references the views.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class SyncHistoryFragment$SyncHistoryRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends SyncHistoryFragment.SyncHistoryRecyclerViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.id, "field 'mIdView'");
    target.mIdView = finder.castView(view, R.id.id, "field 'mIdView'");
    view = finder.findRequiredView(source, R.id.icon, "field 'mSuccessIcon'");
    target.mSuccessIcon = finder.castView(view, R.id.icon, "field 'mSuccessIcon'");
    view = finder.findRequiredView(source, R.id.date, "field 'mDateView'");
    target.mDateView = finder.castView(view, R.id.date, "field 'mDateView'");
  }

  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mIdView = null;
    target.mSuccessIcon = null;
    target.mDateView = null;
  }
}
