/*
 * Builds a list header that shows a message, a row of sort choices, an ascending/descending toggle
 * and an optional filter spinner. Every user change goes to OnSortingInteractionListener. A sort
 * change always sends both the current sort index and the current direction, so the holder
 * remembers both. Each initial checked state is set before its listener is attached, so building
 * the header fires no sort callbacks.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class SortingHeaderViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.message)
    TextView mTextView;
    @Bind(R.id.segmented_sort)
    SegmentedGroup mSegmentedSort;
    @Bind(R.id.sort)
    ToggleButton mSortOrder;
    @Bind(R.id.filter)
    Spinner mFilter;

    private final View mView;
    private final OnSortingInteractionListener mListener;
    /**
     * This is the index into sortItems of the checked radio button, and the toggle callback
     * reports it.
     */
    private int mSelectedSort;
    /**
     * This is the last known toggle state, which a radio button callback sends along with its new
     * index.
     */
    private boolean mAscending;

    public SortingHeaderViewHolder(View view, Activity activity, String message, String[] sortItems, int selectedSorting, boolean sortAscending, String[] filterItems, int selectedFilter, final OnSortingInteractionListener listener) {
        super(view);

        mView = view;
        mListener = listener;
        ButterKnife.bind(this, view);
        mTextView.setText(message);
        mAscending = sortAscending;
        mSortOrder.setChecked(sortAscending);
        // The listener is attached after setChecked on the line above, so the initial state does
        // not report a change.
        mSortOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The assignment stores the new direction and passes it in the same step.
                mListener.onSortChanged(mSelectedSort, mAscending = b);
            }
        });
        mSelectedSort = selectedSorting;
        final List<RadioButton> radioButtonList = new ArrayList<>();
        for (int i = 0; i < sortItems.length; i++) {
            final int position = i;
            // The button is inflated with no parent, so it takes no layout params from the group
            // until addView below.
            RadioButton radioButton = (RadioButton) activity.getLayoutInflater().inflate(R.layout.radio_button_item, null);
            radioButtonList.add(radioButton);
            // The matching button is checked before its listener exists, which keeps this from
            // firing onSortChanged. If selectedSorting is outside 0..length-1, no button starts
            // checked.
            radioButton.setChecked(selectedSorting == i);
            radioButton.setText(sortItems[i]);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // Every other button is cleared by hand so that only the tapped one stays
                        // checked. Those buttons' listeners then run with false and do nothing. So
                        // one tap on button 2 gives a single onSortChanged(2, mAscending).
                        for (RadioButton r : radioButtonList) {
                            if (r != compoundButton) {
                                r.setChecked(false);
                            }
                        }
                        mSelectedSort = position;
                        mListener.onSortChanged(position, mAscending);
                    }
                }
            });
            mSegmentedSort.addView(radioButton);
            // The segment backgrounds are restyled after each add, so the first, middle and last
            // buttons get their shapes.
            mSegmentedSort.updateBackground();
        }
        // A null filterItems hides the spinner completely. An empty array still shows it.
        if (filterItems != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, filterItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilter.setVisibility(View.VISIBLE);
            mFilter.setAdapter(adapter);
            // selectedFilter is a position in filterItems.
            mFilter.setSelection(selectedFilter);
            mFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The callback receives only the spinner position. Mapping it back to a filter
                    // value is up to the listener.
                    listener.onFilterChanged(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        else {
            mFilter.setVisibility(View.GONE);
        }
    }
}
