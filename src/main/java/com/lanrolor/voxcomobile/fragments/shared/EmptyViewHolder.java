/*
 * Holds a row with no bound data, such as the empty or filtered-out placeholder rows.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View view ){
        super(view);
    }
}
