/*
 * A callback that receives the switch whose checked state a settings row has just changed.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.widget.CompoundButton;

public interface OnCheckedChangedListener
{
    void onCheckedChanged(CompoundButton buttonView);
}
