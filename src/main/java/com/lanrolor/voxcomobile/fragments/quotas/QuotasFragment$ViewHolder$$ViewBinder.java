/*
 * Binds the widgets of a quota row to a quota ViewHolder, then sets each field back to null on
 * unbind. Description and completed are required in every layout, while the donut, id, status and
 * my-quota views are optional lookups.
 */
package com.lanrolor.voxcomobile.fragments.quotas;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class QuotasFragment$ViewHolder$$ViewBinder<T extends QuotasFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    target.mDescriptionView = finder.castView(finder.findRequiredView(source, R.id.description, "field 'mDescriptionView'"), R.id.description, "field 'mDescriptionView'");
    target.mCompletedView = finder.castView(finder.findRequiredView(source, R.id.completed, "field 'mCompletedView'"), R.id.completed, "field 'mCompletedView'");
    // findOptionalView returns null when the layout lacks the id, so these four fields can be null
    // and must be checked before use.
    target.mDonutView = finder.castView(finder.findOptionalView(source, R.id.donut, null), R.id.donut, "field 'mDonutView'");
    target.mIdView = finder.castView(finder.findOptionalView(source, R.id.id, null), R.id.id, "field 'mIdView'");
    target.mStatusView = finder.castView(finder.findOptionalView(source, R.id.status, null), R.id.status, "field 'mStatusView'");
    target.mMyQuotaView = finder.castView(finder.findOptionalView(source, R.id.myquota, null), R.id.myquota, "field 'mMyQuotaView'");
  }

  @Override public void unbind(T target) {
    target.mDescriptionView = null;
    target.mCompletedView = null;
    target.mDonutView = null;
    target.mIdView = null;
    target.mStatusView = null;
    target.mMyQuotaView = null;
  }
}
