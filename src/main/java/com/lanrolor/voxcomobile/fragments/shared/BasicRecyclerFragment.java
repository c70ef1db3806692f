/*
 * Hosts a RecyclerView whose adapter comes from the subclass's createAdapter. When the view is
 * created, it inflates the layout, picks a linear or grid layout manager from getColumnCount, and
 * adds spacing and divider decorations. It then builds and attaches the adapter, passing the
 * listener captured in onAttach. The host activity must implement
 * OnListFragmentInteractionListener, or attaching fails.
 */
package com.lanrolor.voxcomobile.fragments.shared;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.decorations.DividerItemDecoration;
import com.lanrolor.voxcomobile.decorations.VerticalSpaceItemDecoration;

/**
 * Base fragment for binding a recyclerview list with an adapter provided by an extending class
 */
public abstract class BasicRecyclerFragment extends Fragment {

    /**
     * Space in pixels below each row.
     */
    private static final int VERTICAL_ITEM_SPACE = 1;
    /**
     * The host activity acting as listener; set in onAttach, which runs before onCreateView, and
     * cleared in onDetach.
     */
    private OnListFragmentInteractionListener<?> mListener;

    /**
     * Stays null when the inflated layout has no R.id.list.
     */
    public RecyclerView.Adapter adapter;

    public BasicRecyclerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateView(inflater, container);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        if (recyclerView != null) {

            Context context = view.getContext();
            // A count of 1 or less gives a vertical list; a count of 3 gives a three-column grid.
            if (getColumnCount() <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, getColumnCount()));
            }

            setItemDecorations(recyclerView);

            adapter = createAdapter(mListener);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    public abstract RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener);

    /**
     * Override this to inflate a non-default view.
     * The list is only set up if the returned View contains a recycler view with the id R.id.list
     */
    public View inflateView(LayoutInflater inflater, ViewGroup container){
       return inflater.inflate(R.layout.fragment_recycler_list, container, false);
    }

    public void setItemDecorations(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a host without the interface is caught before any row is
            // used.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached.
        mListener = null;
    }

    /**
     * Subclasses override this to get a grid; the default of 1 keeps a linear list.
     */
    public int getColumnCount() {
        return 1;
    }
}
