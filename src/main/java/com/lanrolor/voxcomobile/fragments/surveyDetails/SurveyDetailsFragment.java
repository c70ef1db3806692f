/*
 * Shows one survey as attribute rows, with a header holding the name and id and a clickable
 * footer. onCreate loads the survey from the "id" argument. setSurvey rebuilds the rows from the
 * version, description, counts, quotas and objectives, and adds the start and preview rows only
 * when the survey allows them. While resumed, the fragment listens for local
 * "syncmanager-synchronized-event" broadcasts and reloads the survey after each successful sync as
 * well as on each resume. The nested adapter keeps its own survey reference, which setSurvey and
 * createAttributeAdapter keep in step with the fragment's.
 */
package com.lanrolor.voxcomobile.fragments.surveyDetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.SurveyVM;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.attributes.Attribute;
import com.lanrolor.voxcomobile.fragments.attributes.AttributeFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveyDetailsFragment extends AttributeFragment {
    private SurveyVM mSurvey;

    /**
     * This field stays null until the base class asks for the adapter, so setSurvey checks it
     * before use.
     */
    private SurveyDetailsAttributeAdapter mAdapter;

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered here to match the registration in onResume, so it only runs
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-synchronized-event"));
        // Data is reloaded on each resume, which picks up changes made while the fragment was
        // paused and its receiver was off.
        refreshData();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the "success" extra counts as a failure and triggers no reload.
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                refreshData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "id" argument falls back to 0.
        long id = getArguments().getLong("id", 0);
        setSurvey(LanrolorApi.getSurvey(getActivity(), id));
    }

    private void setSurvey(SurveyVM survey) {
        // If the lookup returns null, the previous survey and rows are kept, or nothing is shown
        // if there was no earlier survey.
        if (survey == null) {
            return;
        }
        mSurvey = survey;
        if (mAdapter != null) {
            mAdapter.setSurvey(mSurvey);
        }
        List<Attribute> items = new ArrayList<>();
        items.add(new Attribute(getContext().getString(R.string.survey_details_survey_version), String.valueOf(mSurvey.version), 0, 8, R.drawable.ic_info_outline_white_24dp));
        if (mSurvey.description != null && !mSurvey.description.isEmpty()) {
            items.add(new Attribute(getContext().getString(R.string.survey_details_description), mSurvey.description, 0, 40));
        }

        items.add(new Attribute(12));
        // The start row is added only when the survey is available and also allows new cases.
        // Preview, further down, needs availability alone.
        if (mSurvey.isAvailable(getContext()) && mSurvey.canCreateCases(getContext())) {
            items.addAll(Arrays.asList( new Attribute(getContext().getString(R.string.survey_details_start_survey), null, 3, 25, R.drawable.ic_assignment_turned_in_white_24dp), new Attribute(12)));
        }
        items.addAll(Arrays.asList(
                new Attribute(getContext().getString(R.string.survey_details_respondents_on_device), null, 1, 9, R.drawable.ic_people_white_24dp),
                new Attribute(getContext().getString(R.string.survey_details_total), String.valueOf(mSurvey.respondentsCount), 0, 10),
                new Attribute(getContext().getString(R.string.survey_details_completed), String.valueOf(mSurvey.completedCount), 0, 10)));
        if (mSurvey.hasQuotas(getContext())) {
            items.addAll(Arrays.asList(new Attribute(12),
                    new Attribute(getContext().getString(R.string.survey_details_quotas), null, 2, 9, R.drawable.ic_insert_chart_white_24dp),
                    new Attribute(getContext().getString(R.string.survey_details_global_survey_objective), (int) mSurvey.frequency + "/" + (int) mSurvey.objective ,0, 10)));
        }
        // The personal objective row appears only for a positive userObjective, whatever the quota
        // check gave.
        if (mSurvey.userObjective > 0) {
            items.add(new Attribute(getContext().getString(R.string.survey_details_my_objective), (int) mSurvey.userFrequency + "/" + (int) mSurvey.userObjective, 0, 10));
        }
        if (mSurvey.isAvailable(getContext())) {
            items.addAll(Arrays.asList(new Attribute(12), new Attribute(getContext().getString(R.string.survey_details_preview_questionnaire), null, 4, 9, R.drawable.ic_visibility_white_24dp)));
        }
        // The whole list is replaced on each call. Rows are never updated in place.
        setAttributes(items);
    }

    public void refreshData() {
        // A null survey means the first load failed, and a null context means the fragment is
        // detached. Either one skips the reload.
        if (mSurvey != null && getContext() != null) {
            setSurvey(LanrolorApi.getSurvey(getContext(), mSurvey.id));
        }
    }

    @Override
    public final AttributeRecyclerViewAdapter createAttributeAdapter(OnListFragmentInteractionListener<Attribute> listener) {
        // The adapter is kept so that later setSurvey calls can give it the new survey for the
        // header.
        mAdapter = new SurveyDetailsAttributeAdapter(listener);
        mAdapter.setSurvey(mSurvey);
        return mAdapter;
    }

    /**
     * Adds a header at position 0 and a footer at the last position around the base attribute
     * rows. Each base row therefore sits one position later than its index in the base adapter.
     */
    class SurveyDetailsAttributeAdapter extends AttributeFragment.AttributeRecyclerViewAdapter {
        private SurveyVM mSurvey;
        private static final int FOOTER_VIEW = 1;
        private static final int HEADER_VIEW = 2;

        public SurveyDetailsAttributeAdapter(OnListFragmentInteractionListener<Attribute> listener) {
            super(listener);
        }

        public void setSurvey(SurveyVM survey) {
            mSurvey = survey;
        }

        @Override
        public int getItemCount() {
            // The base count grows by 2 for the header and footer. With 5 attributes there are 7
            // rows, and the footer is at position 6.
            return super.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return HEADER_VIEW;
            }
            if (position == getItemCount() - 1) {
                return FOOTER_VIEW;
            }

            // Position 3 in this adapter maps to base item 2.
            return super.getItemViewType(position - 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == FOOTER_VIEW) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_survey_detail_footer, parent, false);
                return new SurveyFooterViewHolder(view);
            }
            else if (viewType == HEADER_VIEW) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_survey_detail_header, parent, false);
                return new SurveyHeaderViewHolder(view);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // No row, including the header and footer, is bound until a survey is set.
            if (mSurvey == null) {
                return;
            }
            if (holder instanceof SurveyFooterViewHolder) {
                ((SurveyFooterViewHolder) holder).mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != getListener()) {
                            // A footer click reports a null item to the listener instead of an
                            // Attribute.
                            getListener().onListFragmentInteraction(null);
                        }
                    }
                });
            }
            else if (holder instanceof SurveyHeaderViewHolder) {
                if (mSurvey == null) {
                    return;
                }
                SurveyHeaderViewHolder surveyHeaderViewHolder = (SurveyHeaderViewHolder) holder;
                surveyHeaderViewHolder.mNameView.setText(mSurvey.name);
                // The numeric survey id is appended directly after the localized label.
                surveyHeaderViewHolder.mIdView.setText(getContext().getString(R.string.survey_details_survey_id) + mSurvey.id);
            }
            else {
                // The position is shifted back by one to skip the header before the base adapter
                // binds the attribute.
                super.onBindViewHolder(holder, position - 1);
            }
        }
    }
}
