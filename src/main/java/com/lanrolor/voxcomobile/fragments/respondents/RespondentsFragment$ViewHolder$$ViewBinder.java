/*
 * Connects a RespondentsFragment.ViewHolder to a respondent row. bind finds the name, modified,
 * status and sync views in the source by id, requires each one, casts it to its field's type and
 * stores it in the holder. unbind sets all four fields back to null.
 */
package com.lanrolor.voxcomobile.fragments.respondents;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class RespondentsFragment$ViewHolder$$ViewBinder<T extends RespondentsFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is absent and puts the quoted field name in that error. A
   * layout missing any of the four views is therefore caught when the holder's constructor binds
   * it, not when the view is first used.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.modified, "field 'mModifiedView'");
    target.mModifiedView = finder.castView(view, R.id.modified, "field 'mModifiedView'");
    view = finder.findRequiredView(source, R.id.status, "field 'mStatusView'");
    target.mStatusView = finder.castView(view, R.id.status, "field 'mStatusView'");
    view = finder.findRequiredView(source, R.id.sync, "field 'mSyncView'");
    target.mSyncView = finder.castView(view, R.id.sync, "field 'mSyncView'");
  }

  @Override public void unbind(T target) {
    target.mNameView = null;
    target.mModifiedView = null;
    target.mStatusView = null;
    target.mSyncView = null;
  }
}
