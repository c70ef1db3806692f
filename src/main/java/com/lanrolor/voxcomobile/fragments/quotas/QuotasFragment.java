/*
 * Lists the quotas of one survey, loaded by the "id" argument, as a summary row, then a separator,
 * then the remaining quotas. The survey reaches the adapter from both onCreate and createAdapter,
 * so it is set whichever of the two runs second. While the fragment is resumed, each successful
 * synchronized broadcast reloads the quotas from the survey. Filtering and sorting always keep
 * stratum 0 first, so list position 0 shows that quota in the main layout, position 1 is the
 * separator, and each later position k shows item k-1.
 */
package com.lanrolor.voxcomobile.fragments.quotas;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.QuotaStatus;
import com.lanrolor.models.viewmodels.QuotaVM;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.EmptyViewHolder;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;
import com.lanrolor.voxcomobile.views.DonutChartView;

public class QuotasFragment extends BasicRecyclerFragment {

    /**
     * Set in createAdapter; the broadcast receiver calls refreshData on it with no null check.
     */
    private QuotasFragment.QuotaRecyclerViewAdapter mAdapter;
    /**
     * Loaded in onCreate and handed to the adapter through setSurvey.
     */
    private SurveyVM mSurvey;

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so synchronized events are only handled while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("syncmanager-synchronized-event"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as failure and nothing is reloaded.
            boolean success = intent.getBooleanExtra("success", false);
            if (success)
                mAdapter.refreshData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the argument is missing, 0 is passed to getSurvey.
        long id = getArguments().getLong("id", 0);
        mSurvey = LanrolorApi.getSurvey(getActivity(), id);
        // Covers the case where createAdapter ran before onCreate; createAdapter itself covers the
        // opposite order.
        if (mAdapter != null) {
            mAdapter.setSurvey(mSurvey);
        }
    }

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        mAdapter = new QuotasFragment.QuotaRecyclerViewAdapter(getActivity());
        // If onCreate has not run yet, mSurvey is null and refreshData returns without loading
        // anything.
        mAdapter.setSurvey(mSurvey);
        return mAdapter;
    }

    public class QuotaRecyclerViewAdapter extends FilteredRecyclerViewAdapter<QuotaVM> {
        /**
         * This field hides the fragment's mSurvey, and every adapter method reads this copy set
         * through setSurvey.
         */
        private SurveyVM mSurvey;
        private Activity context;

        /**
         * View types for the summary row and the separator row; other positions use the base
         * adapter's types.
         */
        private static final int  MAIN_VIEW = 1;
        private static final int  SEPARATOR_VIEW = 2;

        public QuotaRecyclerViewAdapter(Activity context) {
            super(context);
            this.context = context;
        }

        public void setSurvey(SurveyVM survey) {
            mSurvey = survey;
            // Setting a survey reloads its quotas straight away.
            refreshData();
        }

        public void refreshData() {
            // With no survey, the current items stay as they are.
            if (mSurvey == null)
                return;
            setItems(mSurvey.getQuotas(context));
        }


        @Override
        public boolean filter(QuotaVM a) {
            // Stratum 0 passes every filter, so the summary row always has its quota.
            if (a.stratumId == 0) {
                return true;
            }

            //  Special filter where only quotas assigned to me are visible.
            if (mSurvey.displayMyQuotasOnly) {
                // In this mode the chosen filter position is ignored. This matches getFilterTypes,
                // which offers no choices in the same mode.
                return a.userObjective > 0;
            }

            // The positions follow the order of getFilterTypes: 0 all, 1 open, 2 closed, 3 quotas
            // that have a user objective.
            int position = getFilterPosition();
            switch (position) {
                case 0: return true; // all
                case 1: return a.status == QuotaStatus.Open;
                case 2: return a.status == QuotaStatus.Closed;
                case 3: return a.userObjective > 0;
            }
            return true;
        }


        @Override
        public int compare(QuotaVM a, QuotaVM b) {
            //  Always put quota "0" first!

            if (a.stratumId == 0) {
                return -1;
            }

            if (b.stratumId == 0) {
                return 1;
            }

            int result = 0;
            switch (getSortPosition()) {
                case 0: // Id
                    // For example, stratum ids 3 and 7 compare as -1 when ascending and as 1 when
                    // descending.
                    result = compareInt(a.stratumId, b.stratumId) * (getAscending() ? 1 : -1);
                    break;

                case 1: // To do
                    result = compareDouble(a.todo, b.todo) * (getAscending() ? 1 : -1);
                    break;
            }
            return result;
        }

        @Override
        public String getSortingDescription() {
            return context.getString(R.string.quotas_sorting_description);
        }

        @Override
        public String[] getSortTypes() {
            return new String[] {
                    context.getString(R.string.sort_type_id),
                    context.getString(R.string.sort_type_todo)
            };
        }

        @Override
        public String[] getFilterTypes() {
            if (mSurvey.displayMyQuotasOnly) {
                // In my-quotas-only mode no filter choices are returned.
                return null;
            }

            return new String[] {
                    context.getString(R.string.filter_type_all),
                    context.getString(R.string.filter_type_open),
                    context.getString(R.string.filter_type_closed),
                    getString(R.string.filter_type_assigned),
            };
        }

        @Override
        public int getFilteredItemViewType(int position) {
            // Position 0 is always the summary row and position 1 is always the separator.
            if (position == 0) {
                return MAIN_VIEW;
            } else if (position == 1) {
                return SEPARATOR_VIEW;
            }
            else if (getItems().size() <= 1) {
                // empty view: hidden by filtering vs. completely empty
                return getItems().size() !=
                        getUnfilteredItems().size() ?
                        FILTERED_OUT_VIEW
                        : EMPTY_VIEW;
            } else {
                return super.getFilteredItemViewType(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            if (viewType == SEPARATOR_VIEW) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_separator_item, parent, false);
                // The separator uses EmptyViewHolder, so onBindFilteredViewHolder skips it.
                return new EmptyViewHolder(view);
            }

            if (viewType == MAIN_VIEW) {
                // The main and regular rows share one ViewHolder class; any optional view their
                // layout lacks stays null.
                View view = LayoutInflater.from(context).inflate(R.layout.fragment_main_quota, parent, false);
                return new QuotasFragment.ViewHolder(view);
            }

            // Every other view type that reaches this point gets the regular quota row layout.
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_quota, parent, false);
            return new QuotasFragment.ViewHolder(view);
        }


        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof QuotasFragment.ViewHolder) {
                // Position 0 maps to item 0 and position k to item k-1, so position 2 shows item
                // 1. Position 1 never reaches here because the separator holder is not a
                // ViewHolder.
                QuotaVM quota = getItems().get(Math.max(position - 1, 0));
                QuotasFragment.ViewHolder quotaHolder = (QuotasFragment.ViewHolder) holder;

                // The summary row shows a fixed title. Other rows show the description, falling
                // back to the condition when the description is empty.
                if (position == 0) {
                    quotaHolder.mDescriptionView.setText(R.string.quotas_global_objective);
                } else if (TextUtils.isEmpty(quota.description)) {
                    quotaHolder.mDescriptionView.setText(quota.condition);
                } else {
                    quotaHolder.mDescriptionView.setText(quota.description);
                }

                // The counts are cut to whole numbers, so a frequency of 12.7 against an objective
                // of 50.0 shows as "12 / 50".
                quotaHolder.mCompletedView.setText(context.getString(R.string.quotas_total_completed) + (int) quota.frequency + " / " + (int) quota.objective);
                if (quotaHolder.mDonutView != null) {
                    int chartColor = ContextCompat.getColor(context, R.color.chartPrimary);
                    int chartBackground = ContextCompat.getColor(context, R.color.chartSecondary);
                    // The chart is reset because holders are recycled. It then draws the done part
                    // and the remaining part; for example, a frequency of 30 against an objective
                    // of 100 gives 30 in the primary color and 70 in the background color.
                    quotaHolder.mDonutView.reset();
                    quotaHolder.mDonutView.setEmptyColor(chartBackground);
                    quotaHolder.mDonutView.addValue(quota.frequency, chartColor);
                    quotaHolder.mDonutView.addValue(quota.objective - quota.frequency, chartBackground);
                }

                if (quotaHolder.mIdView != null) {
                    quotaHolder.mIdView.setText(context.getString(R.string.quotas_stratum_id) + quota.stratumId);
                }

                if (quotaHolder.mMyQuotaView != null) {
                    // The personal progress line appears only for quotas that have a user
                    // objective.
                    quotaHolder.mMyQuotaView.setVisibility(quota.userObjective > 0 ? View.VISIBLE : View.GONE);
                    quotaHolder.mMyQuotaView.setText(context.getString(R.string.quotas_my_quota) + (int) quota.userFrequency   + " / " + (int) quota.userObjective);
                }

                if (mSurvey.displayMyQuotasOnly) {
                    // In my-quotas-only mode every row except the summary hides its total
                    // completed count.
                    if (position > 0) {
                        quotaHolder.mCompletedView.setVisibility(View.GONE);
                    }
                }

                if (quotaHolder.mStatusView != null) {
                    // Closed quotas show the closed label in red; all others show the open label
                    // in blue.
                    if (quota.isClosed()) {
                        int color = ContextCompat.getColor(context, R.color.red);
                        quotaHolder.mStatusView.setText(R.string.quotas_status_closed);
                        quotaHolder.mStatusView.setTextColor(color);
                    }
                    else {
                        int color = ContextCompat.getColor(context, R.color.blue);
                        quotaHolder.mStatusView.setText(R.string.quotas_status_open);
                        quotaHolder.mStatusView.setTextColor(color);
                    }
                }
            }
        }

        @Override
        public int getFilteredItemCount() {
            // To take into consideration the extra row for the main quotas.
            if (getItems().size() == 0) {
                return 0;
            }
            else if (getItems().size() == 1) {
                return 3;
            }
            else  {
                return getItems().size() + 1;
            }
        }

        public int compareDouble(double x, double y) {
            // Three-way comparison giving -1, 0 or 1, which compare multiplies by the direction
            // factor.
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        public int compareInt(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        @Override
        public boolean getDefaultAscending() {
            // By default quotas are sorted by stratum id, ascending, with all quotas shown.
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
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        @Bind(R.id.description) TextView mDescriptionView;
        @Bind(R.id.completed) TextView mCompletedView;

        @Nullable @Bind(R.id.donut) DonutChartView mDonutView;
        @Nullable @Bind(R.id.id) TextView mIdView;
        @Nullable @Bind(R.id.status) TextView mStatusView;
        @Nullable @Bind(R.id.myquota) TextView mMyQuotaView;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            ButterKnife.bind(this, view);
        }

        @Override
        public String toString() {
            // Adds the row's current description text to the default holder description.
            return super.toString() + " '" + mDescriptionView.getText() + "'";
        }
    }
}
