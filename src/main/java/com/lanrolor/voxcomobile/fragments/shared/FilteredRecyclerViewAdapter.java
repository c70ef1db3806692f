/*
 * Base adapter that shows a sorting header at position 0, followed by the subclass's items after
 * filtering and sorting. setItems stores the full list, copies the items that pass filter into a
 * separate display list, sorts that list with compare, and then notifies the view. The sort field,
 * direction and filter choice are read from and saved to per-user shared preferences. The header
 * reports changes back through OnSortingInteractionListener, which re-runs the filter and sort.
 * Subclasses see positions shifted by one, past the header.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.LanrolorApi;
import com.lanrolor.voxcomobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class FilteredRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnSortingInteractionListener, Comparator<T> {

    private static final String PREF_SORT_POSITION = "SORT_POSITION";
    private static final String PREF_ASCENDING = "ASCENDING";
    private static final String PREF_FILTER_POSITION = "FILTER_POSITION";

    /**
     * Reserved view types for the header and the two placeholder rows; subclass view types must
     * not use these values.
     */
    public static final int HEADER_VIEW = 84879230;
    public static final int EMPTY_VIEW = 84879231;
    public static final int FILTERED_OUT_VIEW = 84879232;

    /**
     * Filtered, sorted items shown in the list; this same object is cleared and refilled, never
     * replaced.
     */
    private List<T> mItems = new ArrayList<>();
    /**
     * The list passed to setItems, held as given.
     */
    private List<T> mUnfilteredItems = new ArrayList<>();
    private Activity context;

    public FilteredRecyclerViewAdapter(Activity context) {
        this.context = context;
    }

    private SharedPreferences getPreferences(){
        // The file name combines the subclass name and the current user, so each list type and
        // each user keeps separate sort and filter choices.
        return context.getSharedPreferences(getClass().getSimpleName()+
                "_"+LanrolorApi.getUsername(context)+"_FilteringPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == HEADER_VIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sorting_header, parent, false);
            // The header receives the current choices and this adapter as its listener, so the
            // user's changes come back to onSortChanged and onFilterChanged.
            return new SortingHeaderViewHolder(view, context,
                    getSortingDescription(), getSortTypes(), getSortPosition(), getAscending(),
                    getFilterTypes(), getFilterPosition(),
                    this);
        }else if(viewType == EMPTY_VIEW){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_empty_item, parent, false);
            return new EmptyViewHolder(view);
        }else if(viewType == FILTERED_OUT_VIEW){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_filtered_out_item, parent, false);
            return new EmptyViewHolder(view);
        }else{
            return onCreateFilteredViewHolder(parent, viewType);
        }
    }

    public abstract RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindFilteredViewHolder(RecyclerView.ViewHolder holder, int position);

    public String getSortingDescription(){
        return context.getString(R.string.default_sorting_description);
    }

    public int getSortPosition(){
        return getPreferences().getInt(PREF_SORT_POSITION, getDefaultSortPosition());
    }

    public boolean getAscending(){
        return getPreferences().getBoolean(PREF_ASCENDING, getDefaultAscending());

    }
    public int getFilterPosition(){
        return getPreferences().getInt(PREF_FILTER_POSITION, getDefaultFilterPosition());

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and placeholder rows get no binding. Item rows pass position minus one, so row 1
        // binds item 0.
        if(position > 0 && getFilteredItemCount() > 0) onBindFilteredViewHolder(holder, position -1);
    }

    public List<T> getItems(){
        return mItems;
    }

    public List<T> getUnfilteredItems(){
        return mUnfilteredItems;
    }

    public void setItems(List<T> items){
        // Not copied, so later changes to the caller's list affect this adapter.
        mUnfilteredItems = items;
        sortAndFilter();
    }

    @Override
    public final int getItemViewType(int position) {
        if(position == 0) return HEADER_VIEW;
        else if(position == 1 && getFilteredItemCount() == 0){
            if(mItems.size() != mUnfilteredItems.size()){
                return FILTERED_OUT_VIEW;
            }
            return EMPTY_VIEW;
        }
        // Subclass view types receive the item index, which is one less than the row position.
        return getFilteredItemViewType(position-1);
    }

    public int getFilteredItemViewType(int position){
        return 0;
    }

    @Override
    public final int getItemCount() {
        // Counts the header plus the items, with at least two rows so a placeholder can show: 0
        // items give 2 rows, and 5 items give 6.
        return Math.max(getFilteredItemCount() + 1, 2);
    }

    public int getFilteredItemCount(){
        return mItems.size();
    }

    private void filter(){
        mItems.clear();
        // Starts from every item and removes each one that filter rejects; remove drops the first
        // equal element, so items are matched by equals.
        mItems.addAll(mUnfilteredItems);
        for(T r : mUnfilteredItems){
            if(!filter(r)){
                mItems.remove(r);
            }
        }
    }

    private void sort() {
        Collections.sort(mItems, this);
    }

    private void sortAndFilter(){
        // Filtering before sorting means only the shown items are sorted.
        filter();
        sort();
        onSortedAndFiltered();
        // A full refresh, since both the order and the set of shown items may have changed.
        notifyDataSetChanged();
    }

    /**
     * Hook run after each sort and filter, before the view is notified; empty by default.
     */
    public void onSortedAndFiltered() {

    }

    @Override
    public void onSortChanged(int position, boolean ascending) {
        getPreferences().edit()
                .putInt(PREF_SORT_POSITION, position)
                .putBoolean(PREF_ASCENDING, ascending)
                .commit();
        sortAndFilter();
    }

    @Override
    public void onFilterChanged(int position) {
        getPreferences().edit()
                .putInt(PREF_FILTER_POSITION, position)
                .commit();
        sortAndFilter();
    }

    public abstract String[] getSortTypes();
    public abstract String[] getFilterTypes();
    public int getDefaultFilterPosition(){
        return 0;
    }
    public int getDefaultSortPosition(){
        return 0;
    }
    public boolean getDefaultAscending(){
        return true;
    }

    public abstract boolean filter(T t);
    @Override
    public abstract int compare(T lhs, T rhs);
}
