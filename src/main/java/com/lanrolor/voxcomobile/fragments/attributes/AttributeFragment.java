/*
 * Abstract list fragment that holds a list of Attribute rows and shows them through an inner
 * adapter, which each subclass builds in createAttributeAdapter. BasicRecyclerFragment asks for
 * its adapter through createAdapter, which only hands the listener on to the subclass. The adapter
 * reads the fragment's current list on every count and bind, so replacing the list with
 * setAttributes and notifying is enough to redraw. A tap on a row sends that row's Attribute to
 * the listener.
 */
package com.lanrolor.voxcomobile.fragments.attributes;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of attributes, one row each. A row click reports its Attribute to the host.
 */
public abstract class AttributeFragment extends BasicRecyclerFragment {
    /**
     * Starts as an empty list, so the adapter shows zero rows until setAttributes is called.
     */
    private List<Attribute> mAttributes = new ArrayList<>();

    /**
     * Can run before the adapter exists, for example from onCreate; the list is kept and shown
     * once the adapter is created.
     */
    public void setAttributes(List<Attribute> attributes) {
        // The caller's list is kept by reference, so later changes the caller makes to it appear
        // only after another notify.
        mAttributes = attributes;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public abstract AttributeRecyclerViewAdapter createAttributeAdapter(OnListFragmentInteractionListener<Attribute> listener);

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        // The raw listener is passed on as a typed one; the subclass adapter then sends Attribute
        // objects to it.
        return createAttributeAdapter(listener);
    }

    /**
     * Adapter over the fragment's attributes. Every row has view type 0.
     */
    public class AttributeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final OnListFragmentInteractionListener<Attribute> mListener;

        public AttributeRecyclerViewAdapter(OnListFragmentInteractionListener<Attribute> listener) {
            mListener = listener;
        }

        public OnListFragmentInteractionListener<Attribute> getListener() {
            return mListener;
        }

        @Override
        public int getItemCount() {
            // Reads the field on each call, so a list swapped in by setAttributes is counted at
            // once.
            return mAttributes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_attribute, parent, false);
            return new AttributeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The attribute is taken here, not from the holder's position at click time, since
            // subclasses bind with a shifted position.
            final Attribute attribute = mAttributes.get(position);
            AttributeViewHolder viewHolder = (AttributeViewHolder) holder;
            viewHolder.mTitleView.setText(attribute.title);
            viewHolder.mValueView.setText(attribute.value);
            // An iconRes of 0 leaves the ImageView with no drawable, which clears any icon left
            // over from a recycled row.
            viewHolder.mIconView.setImageResource(attribute.iconRes);
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, taps do nothing.
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(attribute);
                    }
                }
            });
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row needs no further
     * searches.
     */
    static class AttributeViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleView;
        final TextView mValueView;
        final ImageView mIconView;

        AttributeViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.title);
            mValueView = (TextView) view.findViewById(R.id.value);
            mIconView = (ImageView) view.findViewById(R.id.icon);
        }
    }
}
