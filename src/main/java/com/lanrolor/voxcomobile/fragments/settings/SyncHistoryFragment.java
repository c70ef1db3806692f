/*
 * Shows the sync event history as a sortable, filterable list and keeps it current while the
 * fragment is visible. The adapter loads events from LanrolorApi, keeps the newest 200 and hands
 * them to the shared filtering adapter, which applies the user's saved sort and success filter. A
 * local broadcast receiver, registered only between onResume and onPause, reloads the data after
 * each successful full or survey sync. Tapping a row opens a dialog describing the event's
 * outcome.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.SyncEventVM;
import com.lanrolor.network.SyncManager;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SyncHistoryFragment extends BasicRecyclerFragment {

    /**
     * Set by createAdapter; the broadcast receiver calls refreshData on it.
     */
    private SyncHistoryRecyclerViewAdapter mAdapter;

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no refresh runs while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-synchronized-event"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.SyncType type = (SyncManager.SyncType) intent.getSerializableExtra("type");
            boolean success = intent.getBooleanExtra("success", false);

            // Failed syncs cause no reload, so the list changes only after a successful sync.
            if(!success) {
                return;
            }

            // Every other sync type is ignored here.
            if(type == SyncManager.SyncType.FULL || type == SyncManager.SyncType.SURVEY){
                mAdapter.refreshData();
            }
        }
    };

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        mAdapter = new SyncHistoryRecyclerViewAdapter(getActivity(), listener);
        return mAdapter;
    }

    class SyncHistoryRecyclerViewAdapter extends FilteredRecyclerViewAdapter<SyncEventVM> {

        private final OnListFragmentInteractionListener mListener;
        private Activity context;

        public SyncHistoryRecyclerViewAdapter(Activity context, OnListFragmentInteractionListener listener) {
            super(context);
            mListener = listener;
            this.context = context;
            // Loads the first data during construction, so the list is filled before the
            // RecyclerView first asks for items.
            refreshData();
        }

        public void refreshData(){
            List<SyncEventVM> events = LanrolorApi.getEvents(context);
            // Sorts newest first by negating the date comparison, so the cut below keeps the most
            // recent events.
            Collections.sort(events, new Comparator<SyncEventVM>() {
                @Override
                public int compare(SyncEventVM lhs, SyncEventVM rhs) {
                    return lhs.date.compareTo(rhs.date) * -1;
                }
            });
            // Keeps at most 200 events: 350 loaded events become the 200 newest, and 50 stay 50.
            // setItems then re-sorts these by the saved sort choice.
            events = events.subList(0, Math.min(events.size(), 200));
            setItems(events);
        }

        @Override
        public int compare(SyncEventVM one, SyncEventVM two) {
            // Positions match the getSortTypes order: 0 compares the type name ignoring case, and
            // 1 compares dates. A false ascending flag flips the sign, and any other position
            // treats all items as equal.
            switch (getSortPosition()){
                case 0:
                    return one.type.toString().compareToIgnoreCase(two.type.toString()) * (getAscending() ? 1 : -1);
                case 1:
                    return one.date.compareTo(two.date) * (getAscending() ? 1 : -1);
            }
            return 0;
        }

        @Override
        public boolean filter(SyncEventVM t) {
            // Positions match the getFilterTypes order: all, successful only, and unsuccessful
            // only. An unknown position keeps every item.
            switch (getFilterPosition()){
                case 0: return true;
                case 1: return t.successful; // Successful
                case 2: return !t.successful; // Unsuccessful
            }
            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sync_event, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ViewHolder) {
                final ViewHolder filteredHolder = (ViewHolder) holder;
                // The base adapter has already shifted position past the header, so it indexes the
                // filtered, sorted list directly.
                final SyncEventVM item = getItems().get(position);
                filteredHolder.mItem = item;

                filteredHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Successful events get a generated message with the type name. Failed
                        // ones show their stored message, which is replaced by a generic text
                        // below when it is null or empty.
                        String message = item.successful ? String.format("%s synchronized successfully.", item.type.toString()) : item.message;

                        if(message == null || message.isEmpty()){
                            message = "An error has occurred.";
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(context.getString(R.string.sync_history_event_title))
                                .setMessage(message)
                                .setPositiveButton(context.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alertDialog.create().show();
                    }
                });

                // Icon and tint both follow success: a check in green or an error in red.
                filteredHolder.mSuccessIcon.setImageResource(item.successful ? R.drawable.ic_check_circle_white_24dp
                        : R.drawable.ic_error_white_24dp);
                filteredHolder.mSuccessIcon.setColorFilter(
                        ContextCompat.getColor(context,
                                item.successful ? R.color.green : R.color.red));

                filteredHolder.mDateView.setText(DateHelper.getLocalizedShortDateTimeFormat().format(item.date));
                filteredHolder.mNameView.setText(item.type.toString());

                // Starting from an empty string clears text left over from a recycled row. With
                // surveyId 12 and respondentId 0, the text is "RealmSurvey id: 12 ". With both
                // set, the respondent part follows that trailing space. Ids of zero or less are
                // left out.
                String text = "";
                if(item.surveyId > 0){
                    text = String.format("RealmSurvey id: %d ", item.surveyId);
                }
                if(item.respondentId > 0){
                    text = text + String.format("RealmRespondent id: %d", item.respondentId);
                }
                filteredHolder.mIdView.setText(text);
            }
        }

        @Override
        public String getSortingDescription() {
            return context.getString(R.string.sync_history_sort_description);
        }

        @Override
        public int getDefaultFilterPosition() {
            return 0;
        }

        @Override
        public int getDefaultSortPosition() {
            // The default sorts by date (position 1), and getDefaultAscending makes it descending,
            // so the newest events come first until the user picks otherwise.
            return 1;
        }

        @Override
        public boolean getDefaultAscending() {
            return false;
        }

        @Override
        public String[] getSortTypes() {
            return new String[]{
                    context.getString(R.string.sort_type_type),
                    context.getString(R.string.sort_type_date)
            };
        }

        @Override
        public String[] getFilterTypes() {
            return new String[]{
                    context.getString(R.string.filter_type_all),
                    context.getString(R.string.filter_type_successful),
                    context.getString(R.string.filter_type_unsuccessful),
            };
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            @Bind(R.id.name)
            TextView mNameView;
            @Bind(R.id.id)
            TextView mIdView;
            @Bind(R.id.icon)
            ImageView mSuccessIcon;
            @Bind(R.id.date)
            TextView mDateView;
            public SyncEventVM mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                // Fills the four @Bind fields from view by their ids; the fields must not be
                // private so the binder can assign them.
                ButterKnife.bind(this, view);
            }
        }
    }
}
