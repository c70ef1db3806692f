/*
 * Shows the settings screen as a list of typed rows and keeps its synchronization row in step with
 * sync and network state. The adapter rebuilds its rows from SettingsMenuBuilder and LanrolorApi
 * on each onResume and after each finished sync, inflating every row from the layout id stored as
 * its view type. Between onStart and onStop, one receiver listens for the sync manager's local
 * start and queue-processed events and for system connectivity and Wi-Fi changes. These events
 * switch the sync row between its icon and a progress bar, refresh its last-synchronized text and
 * dim the icon when offline. Binding the sync row stores its holder in mSyncHolder, which those
 * handlers read.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.network.SyncManager;
import com.lanrolor.utils.Connectivity;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.settings.DebugLogsActivity;
import com.lanrolor.voxcomobile.activities.settings.DeletedRespondentsActivity;
import com.lanrolor.voxcomobile.activities.settings.SyncHistoryActivity;
import com.lanrolor.voxcomobile.activities.settings.UnsynchronizedFilesActivity;
import com.lanrolor.voxcomobile.fragments.shared.BasicRecyclerFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

import java.util.Date;
import java.util.List;

public class SettingsFragment extends BasicRecyclerFragment {

    private static final String TAG = "SettingsFragment";
    private SettingsRecyclerViewAdapter mAdapter;
    private BroadcastReceiver mMessageReceiver;
    private SettingsViewHolder mDebugLogHolder;
    private SettingsViewHolder mAutoSyncHolder;
    /**
     * Holder of the row using layout fragment_settings_sync, set in onBindViewHolder; it stays
     * null until that row is bound, so the sync handlers check it before use.
     */
    private SettingsViewHolder mSyncHolder;
    /**
     * Kept so that onStop unregisters from the same local manager it registered with.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void setItemDecorations(RecyclerView recyclerView)
    {
        // Not needed for Settings
    }

    @Override
    public RecyclerView.Adapter createAdapter(OnListFragmentInteractionListener listener) {
        mAdapter = new SettingsRecyclerViewAdapter();
        return mAdapter;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the rows on each return to the screen, so values changed elsewhere, such as the
        // deleted-respondent count, are shown.
        mAdapter.reloadItems();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Broadcast manager setup
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction())
                {
                    case "syncmanager-synchronization-start-event":
                        onSyncStarted();
                        break;
                    case "syncmanager-queue-processed-event":
                        onSyncStopped();
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        updateConnectivityStatus();
                        break;
                }
            }
        };
        // The sync events go through the local broadcast manager, while the connectivity and Wi-Fi
        // actions are system broadcasts and need the Context's registerReceiver; onStop undoes
        // both registrations.
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-queue-processed-event"));
        broadcastManager.registerReceiver(mMessageReceiver,
                new IntentFilter("syncmanager-synchronization-start-event"));
        getContext().registerReceiver(mMessageReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        getContext().registerReceiver(mMessageReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // A sync that was already running before registration sent no start event to this
        // receiver, so the progress state is applied directly.
        if (LanrolorApi.isSynchronizing())
            onSyncStarted();
    }

    private void updateConnectivityStatus() {
        // The sync row may not be bound yet, or its layout may lack the image view.
        if (mSyncHolder == null || mSyncHolder.mImageView == null)
            return;
        boolean isConnected = Connectivity.isNetworkAvailable(getContext());
        // Half opacity marks the sync icon as unavailable while offline; a click on the row starts
        // nothing in that state.
        mSyncHolder.mImageView.setAlpha(isConnected ? 1f : 0.5f);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters from both registries so the receiver does not outlive the started fragment.
        if (broadcastManager != null && mMessageReceiver != null)
            broadcastManager.unregisterReceiver(mMessageReceiver);
        if (mMessageReceiver != null)
            getContext().unregisterReceiver(mMessageReceiver);
    }

    /**
     * Swaps the sync icon for the progress bar, and does nothing until the sync row has been
     * bound.
     */
    protected void onSyncStarted()
    {
        if (mSyncHolder != null) {
            mSyncHolder.mImageView.setVisibility(View.GONE);
            mSyncHolder.mProgressView.setVisibility(View.VISIBLE);
        }
    }

    protected void onSyncStopped()
    {
        if (mSyncHolder != null) {
            mSyncHolder.mImageView.setVisibility(View.VISIBLE);
            mSyncHolder.mProgressView.setVisibility(View.GONE);
            updateSyncText();
        }
        // Sits outside the null check, so the list is rebuilt even when the sync row has not been
        // bound.
        mAdapter.reloadItems();
    }

    /**
     * Writes the "last synchronized" label plus an age into the sync row's value view; callers
     * must make sure mSyncHolder is set.
     */
    protected void updateSyncText()
    {
        Date syncTime = LanrolorApi.getSyncTime(getContext());
        if (syncTime == null) {
            mSyncHolder.mValueView.setText(getContext().getString(R.string.settings_last_synchronized) + getContext().getString(R.string.never));
            return;
        }
        // Whole minutes elapsed, truncated: 150 seconds gives 2.
        long minutesSinceSync = ((new Date().getTime() - syncTime.getTime()) / 1000 / 60);
        String lastSync;
        // Picks the largest unit that fits: 45 minutes stays 45 minutes, 150 gives 2 hours, and
        // 3000 gives 3000/60/24 = 2 days. The count both chooses the plural form and fills its
        // placeholder.
        if (minutesSinceSync < 60) {
            lastSync = getResources().getQuantityString(R.plurals.minutes_ago,
                    (int) minutesSinceSync, (int) minutesSinceSync);
        } else if (minutesSinceSync < (24 * 60)) {
            long numHours = minutesSinceSync / 60;
            lastSync = getResources().getQuantityString(R.plurals.hours_ago,
                    (int) numHours, (int) numHours);
        } else {
            long numDays = minutesSinceSync / 60 / 24;
            lastSync = getResources().getQuantityString(R.plurals.days_ago,
                    (int) numDays, (int) numDays);
        }
        mSyncHolder.mValueView.setText(getContext().getString(R.string.settings_last_synchronized) + lastSync);
    }

    class SettingsRecyclerViewAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

        /**
         * Field initializers run in order when the adapter is built, so context must be set before
         * items calls loadItems, and the fragment must already be attached.
         */
        private Context context = getContext();
        public List<SettingsMenuBuilder.SettingsItem> items = loadItems();

        public void reloadItems() {
            this.items = loadItems();
            this.notifyDataSetChanged();
        }

        /**
         * Builds the whole row list in display order: the about, user, synchronization and debug
         * sections. Each onChecked or onClick call follows the row it handles in the chain.
         */
        private List<SettingsMenuBuilder.SettingsItem> loadItems()
        {
            SettingsMenuBuilder builder = new SettingsMenuBuilder()
                    .header(context.getString(R.string.settings_about))
                    .attribute(context.getString(R.string.settings_application_version), context.getString(R.string.versionName))
                    .header(context.getString(R.string.settings_user))
                    .attribute(context.getString(R.string.settings_first_name), LanrolorApi.getFirstName(context))
                    .attribute(context.getString(R.string.settings_last_name), LanrolorApi.getLastName(context))
                    .attribute(context.getString(R.string.settings_id), String.valueOf(LanrolorApi.getUserId(context)))
                    .attribute(context.getString(R.string.device_uuid), LanrolorApi.getDeviceUuid(context))
                    .attribute(context.getString(R.string.settings_username), LanrolorApi.getUsername(context))
                    .attribute(context.getString(R.string.settings_server_url), LanrolorApi.getServerUrl(context))
                    .header(context.getString(R.string.settings_synchronization))
                    .actionSync(context.getString(R.string.settings_synchronize_all_data))
                    .actionSwitch(
                            context.getString(R.string.settings_automatic_synchronization),
                            LanrolorApi.isAutoSyncEnabled(getContext()))
                    .onChecked(new OnCheckedChangedListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView) {
                            toggleAutoSync(buttonView);
                        }
                    })
                    .actionSwitch(
                            context.getString(R.string.settings_action_synchronize_only_on_wifi),
                            LanrolorApi.isWifiSyncEnabled(getContext()))
                    .onChecked(new OnCheckedChangedListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView) {
                            toggleWifiSync(buttonView);
                        }
                    })
                    .action(context.getString(R.string.settings_action_sync_history))
                    .onClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), SyncHistoryActivity.class));
                        }
                    })
                    .action(getString(R.string.unsynchronized_files))
                    .onClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), UnsynchronizedFilesActivity.class));
                        }
                    });

            // The deleted-respondents action is added only when at least one deleted respondent
            // exists, and the facade is closed by try-with-resources.
            try (RespondentFacade facade = new RespondentFacade(context)) {
                int size = facade.findAllDeleted().size();
                if (size > 0)
                    builder.actionDelete(getString(R.string.respondents_historical_data))
                            .onClick(v -> startActivity(new Intent(getActivity(), DeletedRespondentsActivity.class)));
            } catch (Exception e) {
                // Any failure, including a checked one from opening or closing the facade,
                // propagates unchanged instead of being wrapped.
                throw this.<RuntimeException>rethrow(e);
            }
            return builder.header(context.getString(R.string.settings_debug))
                    .actionSwitch(context.getString(R.string.settings_action_activate_logging), LanrolorApi.isDebugLogsEnabled(getContext()))
                    .onChecked(new OnCheckedChangedListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView) {
                            toggleDebugLogs(buttonView);
                        }
                    })
                    .action(context.getString(R.string.settings_action_view_logs)).onClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), DebugLogsActivity.class));
                        }
                    }).build();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The row's layout resource id doubles as its view type, so onCreateViewHolder can
            // inflate it directly and rows sharing a layout share recycled holders.
            return items.get(position).cellId;
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new SettingsViewHolder(view);
        }

        public void toggleWifiSync(final CompoundButton buttonView)
        {
            // Sets the switch from the stored value it has just flipped, not from the toggle the
            // row click already applied.
            final boolean savedStatus = LanrolorApi.isWifiSyncEnabled(getContext());
            LanrolorApi.setWifiSyncEnabled(getContext(), !savedStatus);
            buttonView.setChecked(!savedStatus);
        }

        public void toggleAutoSync(final CompoundButton buttonView)
        {
            // With auto sync on, turning it off needs confirmation: only the positive button
            // stores false and unchecks the switch, and cancel just dismisses the dialog. With it
            // off, it is enabled at once.
            if (LanrolorApi.isAutoSyncEnabled(getContext()))
                new AlertDialog.Builder(getActivity())
                        .setTitle(context.getString(R.string.alert_settings_disable_auto_sync_title))
                        .setMessage(context.getString(R.string.alert_settings_disable_auto_sync_message))
                        .setPositiveButton(context.getString(R.string.alert_settings_disable_auto_sync_positive_action),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LanrolorApi.setAutoSyncEnabled(getContext(), false);
                                buttonView.setChecked(false);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            else
                LanrolorApi.setAutoSyncEnabled(getContext(), true);
            buttonView.setChecked(true);
        }

        public void toggleDebugLogs(final CompoundButton buttonView)
        {
            // Stores whatever state the switch has after the row click toggled it.
            LanrolorApi.setDebugLogsEnabled(getContext(), buttonView.isChecked());
        }

        @Override
        public void onBindViewHolder(final SettingsViewHolder holder, int position) {

            final SettingsMenuBuilder.SettingsItem item = items.get(position);

            if (holder.mNameView != null)
                holder.mNameView.setText(item.name);
            if (holder.mValueView != null)
                holder.mValueView.setText(item.value);

            // Switch rows take clicks on the whole row instead: the switch itself is not
            // clickable, and the row toggles it before handing it to the item's listener.
            if (holder.mSwitchView != null) {
                holder.mSwitchView.setClickable(false);
                holder.mSwitchView.setChecked(item.isChecked);
                if (item.checkedChangedListener != null)
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            holder.mSwitchView.toggle();
                            item.checkedChangedListener.onCheckedChanged(holder.mSwitchView);
                        }
                    });
            }
            // Set after the switch handler, so an item's own click listener replaces it.
            if (item.listener != null)
                holder.mView.setOnClickListener(item.listener);

            // Each bind of the sync row replaces its click action: a full sync starts only when
            // none is running and a network is available. The bind then refreshes the age text,
            // the icon opacity and the progress state.
            if (holder.getItemViewType() == R.layout.fragment_settings_sync)
            {
                mSyncHolder = holder;
                mSyncHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LanrolorApi.isSynchronizing()
                                && Connectivity.isNetworkAvailable(getContext()))
                            LanrolorApi.startSync(getContext(), SyncManager.SyncType.FULL);
                    }
                });
                updateSyncText();
                updateConnectivityStatus();
                if (LanrolorApi.isSynchronizing())
                    onSyncStarted();
            }
            if (holder.getItemViewType() == R.layout.fragment_settings_delete) {
                // The deleted-count row queries the facade again on each bind, so its value stays
                // current without a full list rebuild.
                try (RespondentFacade facade = new RespondentFacade(context)) {
                    int size = facade.findAllDeleted().size();
                    holder.mValueView.setText(getResources().getQuantityString(R.plurals.item, size, size));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // Rethrows any throwable, checked or not, without wrapping it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked exception pass the compiler; callers write
            // "throw rethrow(e)" so the compiler also sees the block end.
            throw (T) thrown;
        }
    }

    public class SettingsViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        @Nullable
        @Bind(R.id.name)
        TextView mNameView;
        @Nullable
        @Bind(R.id.value)
        TextView mValueView;
        @Nullable
        @Bind(R.id.switch_control)
        Switch mSwitchView;
        @Nullable
        @Bind(R.id.image)
        ImageView mImageView;
        @Nullable
        @Bind(R.id.progress)
        ProgressBar mProgressView;

        /**
         * Binds whichever of the five optional views the inflated row layout contains; the rest
         * stay null.
         */
        public SettingsViewHolder(View view) {
            super(view);
            mView = view;
            ButterKnife.bind(this, view);
        }
    }
}
