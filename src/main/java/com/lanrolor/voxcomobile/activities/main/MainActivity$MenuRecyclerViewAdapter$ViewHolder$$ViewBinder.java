package com.lanrolor.voxcomobile.activities.main;

import android.view.View;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

/**
 * Binds the drawer row views. Each id must exist in the row layout.
 */
public class MainActivity$MenuRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends MainActivity.MenuRecyclerViewAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.text, "field 'mTextView'");

    view = finder.findRequiredView(source, R.id.image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");

    view = finder.findRequiredView(source, R.id.badgeLayout, "field 'mBadgeView'");
    // The badge container stays a plain View, so no cast is needed.
    target.mBadgeView = view;

    view = finder.findRequiredView(source, R.id.badgeCountTextView, "field 'mBadgeCount'");
    target.mBadgeCount = finder.castView(view, R.id.badgeCountTextView, "field 'mBadgeCount'");
  }

  /**
   * Releases references to the row's views.
   */
  @Override public void unbind(T target) {
    target.mTextView = null;
    target.mImageView = null;
    target.mBadgeView = null;
    target.mBadgeCount = null;
  }
}
