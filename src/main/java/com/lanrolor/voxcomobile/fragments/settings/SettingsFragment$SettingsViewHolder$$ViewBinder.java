/*
 * Fills the settings row holder's five view fields from whichever row layout it wraps, and clears
 * them all again on unbind. Each lookup is optional, so a layout that lacks one of the ids leaves
 * that field null. For that reason the adapter checks these fields for null before it uses them.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

public class SettingsFragment$SettingsViewHolder$$ViewBinder<T extends com.lanrolor.voxcomobile.fragments.settings.SettingsFragment.SettingsViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findOptionalView(source, R.id.name, null);
        // castView on a missing view yields null instead of failing, while a view of the wrong
        // type fails with a message naming the field.
        target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
        view = finder.findOptionalView(source, R.id.value, null);
        target.mValueView = finder.castView(view, R.id.value, "field 'mValueView'");
        view = finder.findOptionalView(source, R.id.switch_control, null);
        target.mSwitchView = finder.castView(view, R.id.switch_control, "field 'mSwitchView'");
        view = finder.findOptionalView(source, R.id.image, null);
        target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
        view = finder.findOptionalView(source, R.id.progress, null);
        target.mProgressView = finder.castView(view, R.id.progress, "field 'mProgressView'");
    }

    @Override
    public void unbind(T target) {
        target.mNameView = null;
        target.mValueView = null;
        target.mSwitchView = null;
        target.mImageView = null;
        target.mProgressView = null;
    }
}
