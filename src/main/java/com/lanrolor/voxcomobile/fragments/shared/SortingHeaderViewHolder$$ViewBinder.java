/*
 * Connects the four annotated views of a SortingHeaderViewHolder to their layout ids. bind finds
 * each view in the source, casts it to the field's type and stores it in the target. unbind sets
 * the same four fields back to null.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.lanrolor.voxcomobile.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SortingHeaderViewHolder$$ViewBinder<T extends SortingHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing, so the header layout must contain all four
    // ids.
    view = finder.findRequiredView(source, R.id.message, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.message, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.segmented_sort, "field 'mSegmentedSort'");
    target.mSegmentedSort = finder.castView(view, R.id.segmented_sort, "field 'mSegmentedSort'");
    view = finder.findRequiredView(source, R.id.sort, "field 'mSortOrder'");
    target.mSortOrder = finder.castView(view, R.id.sort, "field 'mSortOrder'");
    view = finder.findRequiredView(source, R.id.filter, "field 'mFilter'");
    target.mFilter = finder.castView(view, R.id.filter, "field 'mFilter'");
  }

  /**
   * Clearing the fields drops the holder's references to the views once they are unbound.
   */
  @Override public void unbind(T target) {
    target.mTextView = null;
    target.mSegmentedSort = null;
    target.mSortOrder = null;
    target.mFilter = null;
  }
}
