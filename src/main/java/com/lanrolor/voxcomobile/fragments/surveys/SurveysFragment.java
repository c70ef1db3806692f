/*
 * Shows the stored surveys in a sortable, filterable list and keeps it current with sync results.
 * createAdapter builds the SurveyRecyclerViewAdapter, which fetches surveys asynchronously through
 * LanrolorApi when it is constructed and on each refreshData call, then hands them to setItems of
 * its FilteredRecyclerViewAdapter base. While the fragment is resumed, a local broadcast receiver
 * listens for two sync events and calls refreshData; onPause unregisters it. The sort and filter
 * option lists are matched by index to the cases in compare and filter, so their orders must stay
 * aligned. Each row shows the name, id and version, download date, a completion donut and a NEW
 * marker, and a click passes the row's survey to the listener.
 */
package com.lanrolor.voxcomobile.fragments.surveys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.network.SyncManager;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;
import com.lanrolor.voxcomobile.views.DonutChartView;

import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * A fragment representing a list of Surveys.
 */
public class SurveysFragment extends BasicRecyclerFragment {

    /**
     * Set by createAdapter and null before that runs, which is why onResume checks it before
     * refreshing.
     */
    private SurveyRecyclerViewAdapter mAdapter;

    /**
     * Handles both actions registered in onResume with one switch on the action and reloads the
     * adapter's data when the event concerns surveys.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "surveys-synced-received-event":
                    mAdapter.refreshData();
                    break;
                case "syncmanager-synchronized-event":
                    // A sync result reloads only when it succeeded and its type is FULL or SURVEY;
                    // a missing success extra counts as a failure and returns early.
                    SyncManager.SyncType type = (SyncManager.SyncType) intent.getSerializableExtra("type");
                    boolean success = intent.getBooleanExtra("success", false);
                    if (!success) return;
                    //refresh all in case of FULL update.
                    if (type == SyncManager.SyncType.FULL || type == SyncManager.SyncType.SURVEY) {
                        mAdapter.refreshData();
                    }
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver runs only between onResume and
        // onPause.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getContext());
        // The same receiver is registered once per action, which is why onReceive has to tell them
        // apart by action string.
        bManager.registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-synchronized-event"));
        bManager.registerReceiver(mMessageReceiver,
                new IntentFilter("surveys-synced-received-event"));

        // Reloads on every resume so changes made while paused show up; the adapter may not exist
        // yet if createAdapter has not run.
        if (mAdapter != null)
            mAdapter.refreshData();
    }

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        // Keeps a reference so the receiver and onResume can call refreshData later.
        mAdapter = new SurveyRecyclerViewAdapter(getActivity(), listener);
        return mAdapter;
    }

    /**
     * Supplies the survey-specific parts of FilteredRecyclerViewAdapter: row creation and binding,
     * the sort and filter options with their default positions, and the compare and filter rules
     * that read the chosen positions.
     */
    class SurveyRecyclerViewAdapter extends FilteredRecyclerViewAdapter<SurveyVM> {

        /**
         * Mapping of the view components of a row in the RecyclerView.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            @Bind(R.id.name) TextView mNameView;
            @Bind(R.id.id) TextView mIdView;
            @Bind(R.id.downloaded) TextView mDownloadedView;
            @Bind(R.id.donut) DonutChartView mDonutView;
            @Bind(R.id.completed) TextView mCompletedView;
            //TODO: Define new criteria for this "NEW" icon.
            @Bind(R.id.isnew) TextView mNewView;

            /**
             * Survey currently bound to this row; the click listener reads it when clicked, so a
             * recycled row reports its latest survey.
             */
            public SurveyVM mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                // Fills the @Bind fields through the matching ViewBinder, which fails if any of
                // the six ids is missing from the inflated layout.
                ButterKnife.bind(this, view);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mNameView.getText() + "'";
            }
        }

        private final OnListFragmentInteractionListener mListener;
        private Activity context;

        public SurveyRecyclerViewAdapter(Activity context, OnListFragmentInteractionListener listener) {
            super(context);
            mListener = listener;
            this.context = context;

            // The fetch is asynchronous, so the list starts empty until onDone calls setItems.
            refreshData();
        }

        public void refreshData() {
            // Each call starts a fresh fetch; only the done path is handled, so a failed fetch
            // leaves the current items unchanged.
            LanrolorApi.getSurveysAsync(context).then(new DoneCallback<List<SurveyVM>>() {
                @Override
                public void onDone(List<SurveyVM> result) {
                    setItems(result);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_survey, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public boolean getDefaultAscending() {
            // Descending by default, so with the default date sort the most recently received
            // survey comes first.
            return false;
        }

        @Override
        public int getDefaultSortPosition() {
            // Position 1 is the date entry in getSortTypes and the date case in compare.
            return 1;
        }

        @Override
        public int getDefaultFilterPosition() {
            // Position 0 is All, which keeps every survey.
            return 0;
        }

        @Override
        public String[] getSortTypes() {
            // Index 0 is name and index 1 is date, matching the cases in compare.
            return new String[]{
                    context.getString(R.string.sort_type_name),
                    context.getString(R.string.sort_type_date)
            };
        }

        @Override
        public String getSortingDescription() {
            return context.getString(R.string.surveys_sort_description);
        }

        @Override
        public String[] getFilterTypes() {
            // Indices 0 to 3 map to All, Completed, Incomplete and New, in the order the cases in
            // filter expect.
            return new String[]{
                    context.getString(R.string.filter_type_all),
                    context.getString(R.string.filter_type_completed),
                    context.getString(R.string.filter_type_incomplete),
                    context.getString(R.string.filter_type_new)
            };
        }

        @Override
        public int compare(SurveyVM o1, SurveyVM o2) {
            switch (getSortPosition()) {
                case 0://name
                    // Multiplying by -1 reverses the order when not ascending; for example "alpha"
                    // against "Beta" gives a negative result ascending and a positive one
                    // descending.
                    return o1.name.compareToIgnoreCase(o2.name) * (getAscending() ? 1 : -1);
                case 1://date
                    return o1.receivedDate.compareTo(o2.receivedDate) * (getAscending() ? 1 : -1);
            }
            // Any other sort position treats all items as equal.
            return 0;
        }

        @Override
        public boolean filter(SurveyVM o) {
            switch (getFilterPosition()) {
                case 0: //All
                    return true;
                case 1://Completed
                    return o.completed;
                case 2://Incomplete
                    return !o.completed;
                case 3://New
                    return o.isNewlySynced(context);
            }
            // An unknown filter position keeps every item.
            return true;
        }

        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders of another type are left untouched.
            if (!(holder instanceof ViewHolder)) {
                return;
            }

            final ViewHolder vh = (ViewHolder) holder;

            // Stores the survey on the holder so the click listener sends the survey of this
            // binding.
            final SurveyVM survey = getItems().get(position);
            vh.mItem = survey;

            vh.mIdView.setText(String.format(context.getString(R.string.surveys_id_version), survey.id, survey.version));
            vh.mDownloadedView.setText(String.format(context.getString(R.string.surveys_downloaded_on), DateHelper.getLocalizedShortDateFormat().format(survey.receivedDate)));
            vh.mNameView.setText(survey.name);

            int primaryColor = ContextCompat.getColor(context, R.color.chartPrimary);
            int secondaryColor = ContextCompat.getColor(context, R.color.chartSecondary);

            // The donut must be reset because rows are recycled and addValue appends to whatever
            // slices the previous binding left.
            vh.mDonutView.reset();
            vh.mDonutView.setEmptyColor(secondaryColor);

            vh.mDonutView.reset();
            vh.mDonutView.setEmptyColor(secondaryColor);
            // Completed respondents get the primary colour and the rest the secondary one; for
            // example 3 of 10 gives 108 and 252 degrees. addValue drops non-positive values, so
            // with none completed only the remainder slice and the empty ring are drawn.
            vh.mDonutView.addValue(survey.completedCount, primaryColor);
            vh.mDonutView.addValue(survey.respondentsCount - survey.completedCount, secondaryColor);

            // The NEW marker shows only when the layout's visibility_w480 integer is View.VISIBLE
            // and the survey is newly synced.
            vh.mNewView.setVisibility((getResources().getInteger(R.integer.visibility_w480) == View.VISIBLE) && survey.isNewlySynced(context) ? View.VISIBLE : View.GONE);
            vh.mCompletedView.setText(String.format(context.getString(R.string.surveys_completed), survey.completedCount, survey.respondentsCount));


            // Replaces any listener left from the row's previous binding.
            vh.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(vh.mItem);
                    }
                }
            });
        }

    }
}
