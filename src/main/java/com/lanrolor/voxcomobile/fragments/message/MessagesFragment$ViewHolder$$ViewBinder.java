/*
 * Binds the four widgets of one message row to a message ViewHolder by finding each view id in the
 * source and casting it to the field's type, and sets all four fields back to null on unbind.
 */
package com.lanrolor.voxcomobile.fragments.message;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class MessagesFragment$ViewHolder$$ViewBinder<T extends MessagesFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, which fails with the quoted field name when the id is
   * missing, so each layout bound here must contain all four ids.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.date = finder.castView(finder.findRequiredView(source, R.id.fragmentMessageLineDateTv, "field 'date'"), R.id.fragmentMessageLineDateTv, "field 'date'");
    target.name = finder.castView(finder.findRequiredView(source, R.id.fragmentMessageLineNameTv, "field 'name'"), R.id.fragmentMessageLineNameTv, "field 'name'");
    target.msg = finder.castView(finder.findRequiredView(source, R.id.fragmentMessageLineMsgTv, "field 'msg'"), R.id.fragmentMessageLineMsgTv, "field 'msg'");
    target.synch = finder.castView(finder.findRequiredView(source, R.id.fragmentMessageLineSyncImgView, "field 'synch'"), R.id.fragmentMessageLineSyncImgView, "field 'synch'");
  }

  @Override public void unbind(T target) {
    target.date = null;
    target.name = null;
    target.msg = null;
    target.synch = null;
  }
}
