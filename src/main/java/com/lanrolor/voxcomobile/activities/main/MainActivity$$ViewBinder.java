package com.lanrolor.voxcomobile.activities.main;

import android.view.View;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

/**
 * Binds MainActivity's view fields. A missing view id fails inside findRequiredView during bind.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {

    View view;
    // Each field is located by id and then cast. A view of the wrong type fails during castView.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");

    view = finder.findRequiredView(source, R.id.content_frame, "field 'mContentFrame'");
    target.mContentFrame = finder.castView(view, R.id.content_frame, "field 'mContentFrame'");

    view = finder.findRequiredView(source, R.id.content_layout, "field 'mContentLayout'");
    target.mContentLayout = finder.castView(view, R.id.content_layout, "field 'mContentLayout'");

    view = finder.findRequiredView(source, R.id.left_drawer, "field 'mLeftDrawer'");
    target.mLeftDrawer = finder.castView(view, R.id.left_drawer, "field 'mLeftDrawer'");

    view = finder.findRequiredView(source, R.id.drawer_list, "field 'mDrawerList'");
    target.mDrawerList = finder.castView(view, R.id.drawer_list, "field 'mDrawerList'");

    view = finder.findRequiredView(source, R.id.copyright, "field 'mCopyright'");
    target.mCopyright = finder.castView(view, R.id.copyright, "field 'mCopyright'");
  }

  /**
   * Clears the references so that the drawer callbacks, which check for null, see the unbound
   * state.
   */
  @Override public void unbind(T target) {
    target.mDrawerLayout = null;
    target.mContentFrame = null;
    target.mContentLayout = null;
    target.mLeftDrawer = null;
    target.mDrawerList = null;
    target.mCopyright = null;
  }
}
