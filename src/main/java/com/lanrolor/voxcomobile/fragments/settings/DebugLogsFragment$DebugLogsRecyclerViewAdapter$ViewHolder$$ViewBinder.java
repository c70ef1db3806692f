/*
 * Wires the debug-log row holder to its layout: bind fills mNameView from the view with id name,
 * and unbind sets it back to null.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class DebugLogsFragment$DebugLogsRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends com.lanrolor.voxcomobile.fragments.settings.DebugLogsFragment.DebugLogsRecyclerViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails, naming the field in its message, when the layout has no view
        // with this id.
        view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
        target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    }

    @Override
    public void unbind(T target) {
        target.mNameView = null;
    }
}
