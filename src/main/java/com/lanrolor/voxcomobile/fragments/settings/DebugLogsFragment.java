/*
 * Lists the app's log files on a settings screen and opens one on tap. The fragment's
 * createAdapter builds an adapter that loads the files from LanrolorApi.getLogFiles when it is
 * constructed, orders them through compare by modification time or by display label, and binds
 * each one to a row showing that label. Tapping a row starts DebugLogDetailActivity with the File
 * passed as the extra "file". No filter types are offered and every file passes the filter, so
 * sorting is the only ordering control.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.settings.DebugLogDetailActivity;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.io.File;
import java.util.List;

public class DebugLogsFragment extends BasicRecyclerFragment {

    private DebugLogsRecyclerViewAdapter mAdapter;

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener)
    {
        // The adapter keeps the Activity for its string lookups, so this must run while the
        // fragment is attached.
        mAdapter = new DebugLogsRecyclerViewAdapter(getActivity(), listener);
        return mAdapter;
    }

    class DebugLogsRecyclerViewAdapter extends FilteredRecyclerViewAdapter<File> {

        private final OnListFragmentInteractionListener mListener;
        private Activity context;

        public DebugLogsRecyclerViewAdapter(Activity context, OnListFragmentInteractionListener listener) {
            super(context);
            this.mListener = listener;
            this.context = context;
            // Loads the items straight away, so the list has content before its first bind.
            refreshData();
        }

        public void refreshData() {
            List<File> files = LanrolorApi.getLogFiles();
            // A null result leaves the current items as they were instead of clearing them.
            if (files != null)
                setItems(files);
        }

        @Override
        public int compare(File lhs, File rhs) {
            // Position 0 matches the first entry of getSortTypes (date) and 1 the second (name);
            // the sign flips for descending, e.g. times 100 and 200 give -1 ascending and 1
            // descending. Any other position treats all files as equal.
            switch (getSortPosition()) {
                case 0:
                    return Long.compare(lhs.lastModified(), rhs.lastModified()) * (getAscending() ? 1 : -1);
                case 1:
                    return getFileName(lhs).compareToIgnoreCase(getFileName(rhs)) * (getAscending() ? 1 : -1);
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_log_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public String getSortingDescription() {
            return context.getString(R.string.sync_history_sorting_description);
        }

        @Override
        public String[] getSortTypes() {
            return new String[]{
                    context.getString(R.string.sort_type_date),
                    context.getString(R.string.sort_type_name)
            };
        }

        public String getFileName(File file) {
            // Files ending in .yml are shown with their parent folder, e.g. /x/logs/run.yml gives
            // "logs/run.yml"; other files show their name alone. The name sort compares these same
            // labels.
            return file.getName().endsWith(".yml") ? file.getParentFile().getName() + "/" + file.getName() : file.getName();
        }

        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            if (viewHolder instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) viewHolder;
                final File file = getItems().get(position);
                holder.mItem = file;
                holder.mNameView.setText(getFileName(file));

                // The listener captures this row's file, so rebinding a recycled holder replaces
                // it with the new file.
                holder.mView.setOnClickListener(v -> {
                    Intent intent = new Intent(DebugLogsFragment.this.getContext(), DebugLogDetailActivity.class);
                    intent.putExtra("file", file);
                    DebugLogsFragment.this.startActivity(intent);
                });
            }
        }

        @Override
        public String[] getFilterTypes() {
            return null;
        }

        @Override
        public boolean filter(File file) {
            return true;
        }

        @Override
        public int getDefaultFilterPosition() {
            return 0;
        }

        @Override
        public int getDefaultSortPosition() {
            return 0;
        }

        @Override
        public boolean getDefaultAscending() {
            // Together with the default sort position 0, this lists the newest files first.
            return false;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            @Bind(R.id.name)
            TextView mNameView;
            public File mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                ButterKnife.bind(this, view);
            }
        }
    }
}
