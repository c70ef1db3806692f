/*
 * Callback a list host implements to receive the item the user interacted with.
 */
package com.lanrolor.voxcomobile.fragments.shared;

public interface OnListFragmentInteractionListener<T> {
    void onListFragmentInteraction(T item);
}
