/*
 * Connects a ColumnViewHolder to its row layout. bind looks up the views with ids title and value
 * in the source, requires both, casts them and stores them in mTitleView and mValueView. unbind
 * clears both fields.
 */
package com.lanrolor.voxcomobile.fragments.respondents;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class RespondentsFragment$ColumnViewHolder$$ViewBinder<T extends RespondentsFragment.ColumnViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.value, "field 'mValueView'");
    target.mValueView = finder.castView(view, R.id.value, "field 'mValueView'");
  }

  @Override public void unbind(T target) {
    target.mTitleView = null;
    target.mValueView = null;
  }
}
