/*
 * Receives sort and filter changes made in a list's sorting header.
 */
package com.lanrolor.voxcomobile.fragments.shared;

public interface OnSortingInteractionListener {
    void onSortChanged(int position, boolean isAscending);
    void onFilterChanged(int position);
}
