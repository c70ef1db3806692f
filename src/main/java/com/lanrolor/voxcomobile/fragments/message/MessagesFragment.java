/*
 * Shows either the sent or the received messages, chosen by the "type" argument, in a sortable and
 * filterable list, and opens a detail screen when a row is tapped. onCreate sets the page type and
 * the multi-select delete helper, and the adapter and view holders then read both. The adapter
 * loads its items from LanrolorApi in its constructor, on each resume, on each successful
 * queue-processed broadcast and in notifyDataSetChanged. A long press starts delete action mode
 * over the adapter's current items. A plain tap either goes to that selection or marks the message
 * read and opens its details.
 */
package com.lanrolor.voxcomobile.fragments.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bignerdranch.android.multiselector.SwappingHolder;
import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.message.MessageDetailActivity;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.FilteredRecyclerViewAdapter;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.util.Calendar;
import java.util.Date;

public class MessagesFragment extends BasicRecyclerFragment {
    /**
     * Assigned in createAdapter. onResume and the broadcast receiver use it with no null check, so
     * createAdapter has to run before the fragment resumes.
     */
    private MessageAdapter mAdapter;
    private LocalBroadcastManager  broadcastManager;

    private MessagesPage tab;
    private MessageDeleteMultipleItems deleteMultipleItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument must hold a MessagesPage; any value other than RECEIVED, null included,
        // makes refreshData load sent messages.
        tab = (MessagesPage) getArguments().getSerializable("type");
        // ViewHolder's constructor asks this helper for its multi-selector, so rows can only be
        // created after onCreate.
        deleteMultipleItems = new MessageDeleteMultipleItems(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on other screens, such as the read flag set
        // in onClick before the detail screen opens.
        mAdapter.refreshData();
        // Registered here and removed in onPause, so queue-processed events are only handled while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("syncmanager-queue-processed-event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as failure, and the list is left as it is.
            boolean success = intent.getBooleanExtra("success", false);
            if (success)
                mAdapter.refreshData();
        }
    };

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        mAdapter = new MessageAdapter();
        return mAdapter;
    }

    public void destroyMultiChoiceMode(){
        // The null check lets this run safely before onCreate has created the helper.
        if (deleteMultipleItems != null)
            deleteMultipleItems.onDestroy();
    }

    public void notifyDataSetChanged() {
        // Before createAdapter has run there is nothing to refresh, so the call does nothing.
        if (mAdapter == null)
            return;
        mAdapter.refreshData();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads messages through LanrolorApi each refresh; the items are not kept in sync any other way.
     */
    private class MessageAdapter extends FilteredRecyclerViewAdapter<MessageVM> {

        public MessageAdapter(){
            super(getActivity());
            // Loading in the constructor gives the list its items before the first layout pass.
            refreshData();
        }

        public void refreshData() {
            // Only RECEIVED reads received messages; every other page value reads sent ones.
            setItems(tab == MessagesPage.RECEIVED
                    ? LanrolorApi.getReceivedMessages(getActivity())
                    : LanrolorApi.getSentMessages(getActivity()));
        }

        @Override
        public RecyclerView.ViewHolder onCreateFilteredViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_message_line, parent, false);
            return new ViewHolder(view);
        }



        @Override
        public String getSortingDescription(){
            return getContext().getString(R.string.message_sorting_description);
        }

        @Override
        public String[] getSortTypes(){
            // The array order must match the cases in compare: index 0 sorts by name, index 1 by
            // date.
            return new String[] {
                    getContext().getString(R.string.sort_type_name),
                    getContext().getString(R.string.sort_type_date)
            };
        }

        @Override
        public String[] getFilterTypes() {
            // The array order must match the cases in filter: 0 all, 1 read, 2 unread.
            return new String[] {
                    getContext().getString(R.string.filter_type_all),
                    getContext().getString(R.string.filter_type_read),
                    getContext().getString(R.string.filter_type_unread),
            };
        }

        @Override
        public void onBindFilteredViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Holders of any other type are left as they are.
            if (viewHolder instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) viewHolder;
                // The model is stored on the holder so onClick and onLongClick act on the row that
                // was tapped.
                holder.messageVM = getItems().get(position);
                holder.date.setText(formatDate(holder.messageVM.createdOn));
                holder.name.setText(holder.messageVM.formatContactForShowing());
                holder.msg.setText(holder.messageVM.body);
                // The sync icon shows only for an outgoing message that is not yet synced. For
                // example, sending=true with synced=false gives VISIBLE, and every other
                // combination gives GONE.
                int visibility = (holder.messageVM.sending && !holder.messageVM.synced) ? View.VISIBLE : View.GONE;
                holder.synch.setVisibility(visibility);

                // Both colors are set on each bind because recycled holders keep the colors of
                // their previous row.
                setStyleForReadMsg(holder, holder.messageVM.read);
            }
        }

        @Override
        public int compare(MessageVM a, MessageVM b) {
            // A sort position outside 0 and 1 returns 0, so every pair compares as equal.
            int result = 0;
            switch (getSortPosition()) {
                case 0: // Name / To Whom it was sent

                    // Sent messages compare their recipient lists and received messages compare
                    // sender names, ignoring case. For example, "bob" against "Alice" gives a
                    // positive result when ascending, which puts Alice first, and descending
                    // multiplies it by -1.
                    if (tab == MessagesPage.SENT)
                        result = a.recipientsListToString().compareToIgnoreCase(b.recipientsListToString()) * (getAscending() ? 1 : -1);
                    else result = a.sender.name.compareToIgnoreCase(b.sender.name) * (getAscending() ? 1 : -1);
                    break;

                case 1: // Date
                    result = a.createdOn.compareTo(b.createdOn) * (getAscending() ? 1 : -1);
                    break;
            }
            return result;
        }


        @Override
        public boolean filter(MessageVM a) {
            // A filter position outside 0 to 2 falls through and shows every message.
            int position = getFilterPosition();
            switch (position) {
                case 0: return true; // all
                case 1: return a.read; // read
                case 2: return !a.read; // unread
            }
            return true;
        }

        private void setStyleForReadMsg(ViewHolder holder, boolean read){
            // Read messages get the detail text color and unread ones get the header color, so
            // unread rows stand out.
            int colorCellValue = ContextCompat.getColor(getContext(), R.color.cellDetailText);
            int colorTitle = ContextCompat.getColor(getContext(), R.color.cellHeaderText);

            if (read){
                holder.name.setTextColor(colorCellValue);
                holder.msg.setTextColor(colorCellValue);
            }else{
                holder.name.setTextColor(colorTitle);
                holder.msg.setTextColor(colorTitle);
            }
        }

        @Override
        public boolean getDefaultAscending() {
            // Together with sort position 1 this sorts by date descending. Date.compareTo ranks
            // older first, and the -1 factor reverses that, so the newest message comes first.
            return false;
        }

        @Override
        public int getDefaultFilterPosition() {
            return 0;
        }

        @Override
        public int getDefaultSortPosition() {
            return 1;
        }

        private String formatDate(Date date){
            // A message with no creation date is shown with the current time.
            return DateHelper.getLocalizedShortDateTimeFormat().format((date == null) ? Calendar.getInstance().getTime() : date);
        }
    }

    public enum MessagesPage{
        SENT,
        RECEIVED
    }

    /**
     * SwappingHolder links each row to the delete helper's multi-selector, which is why the helper
     * must exist before any row is built.
     */
    protected class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
        @Bind(R.id.fragmentMessageLineDateTv) TextView date;
        @Bind(R.id.fragmentMessageLineNameTv) TextView name;
        @Bind(R.id.fragmentMessageLineMsgTv) TextView msg;
        @Bind(R.id.fragmentMessageLineSyncImgView) ImageView synch;
        public MessageVM messageVM;

        public ViewHolder(View view) {
            super(view, deleteMultipleItems.getMultiSelector());
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // The cast requires the host activity to be an AppCompatActivity, because action mode
            // is started through it.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // inject list into action mode callback
            deleteMultipleItems.setItems(mAdapter.getItems());
            // Action mode starts before the row is marked, so the pressed row is selected inside
            // the new mode.
            activity.startSupportActionMode(deleteMultipleItems);

            // Set this row checked
            deleteMultipleItems.setSelected(this, false);

            // Returning false reports the long click as not consumed.
            return false;
        }

        @Override
        public void onClick(View v) {
            // When tapSelection returns true, the tap is used up by selection handling and the
            // detail screen does not open.
            if (deleteMultipleItems.tapSelection(this)) {
            } else {
                // setting object state - read
                if (!messageVM.read && !messageVM.sending){
                    messageVM.read = true;
                    messageVM.synced = false; // need to sync it
                    LanrolorApi.updateMessage(getActivity(),messageVM);
                }
                // go to details page
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                // The whole model travels in the intent under "messageIntent", so MessageVM has to
                // be accepted as an intent extra.
                intent.putExtra("messageIntent", messageVM);
                getActivity().startActivity(intent);
            }
        }
    }
}
