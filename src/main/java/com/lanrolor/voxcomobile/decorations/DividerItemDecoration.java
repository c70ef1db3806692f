package com.lanrolor.voxcomobile.decorations;

import android.content.Context;

/**
 * A divider between the rows of a vertical list, drawn with the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    /**
     * VERTICAL tells the support library's decoration that the list scrolls vertically, so one
     * divider is drawn after each row.
     */
    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
