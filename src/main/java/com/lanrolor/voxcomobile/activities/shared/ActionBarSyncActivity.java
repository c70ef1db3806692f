package com.lanrolor.voxcomobile.activities.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanrolor.LanrolorApi;
import com.lanrolor.network.SyncManager;
import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.lifecycle.Instance;

/**
 * An activity with a sync action in its toolbar. Subclasses set their own content view and
 * toolbar, and pick the sync type and whether the action shows.
 */
public class ActionBarSyncActivity extends AppCompatActivity {

    private SyncManager.SyncType mSyncType = SyncManager.SyncType.FULL;
    private boolean mSyncVisible = true;
    private boolean mSyncing;
    /**
     * Set when the sync action is tapped, so only that sync's result is shown, not those of the
     * background services.
     */
    private boolean mSyncRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate: in a new process the fragments restored there would read
        // data before the app is set up, so a finishing activity restores nothing.
        Instance.check(this);
        super.onCreate(isFinishing() ? null : savedInstanceState);
    }

    /**
     * Subclasses call these from onCreate, before the menu exists, so the values are kept and
     * applied in onPrepareOptionsMenu.
     */
    public void setSyncType(SyncManager.SyncType syncType) {
        mSyncType = syncType;
    }

    public void setSyncVisible(boolean visible) {
        if (mSyncVisible != visible) {
            mSyncVisible = visible;
            invalidateOptionsMenu();
        }
    }

    private void setSyncing(boolean syncing) {
        if (mSyncing != syncing) {
            mSyncing = syncing;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_sync);
        item.setVisible(mSyncVisible);
        // While a sync runs the action is disabled and says so.
        item.setEnabled(!mSyncing);
        item.setTitle(mSyncing ? R.string.sync_in_progress : R.string.action_sync);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            mSyncRequested = true;
            LanrolorApi.startSync(this, mSyncType);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(SyncManager.SYNCHRONIZATION_START_BROADCAST_EVENT);
        filter.addAction(SyncManager.QUEUE_PROCESSED_BROADCAST_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, filter);
        // Read after registering, so a sync that ends from here on is still reported. A sync that
        // ended while paused sent its result to no one.
        setSyncing(LanrolorApi.isSynchronizing());
        if (!mSyncing) {
            mSyncRequested = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver);
    }

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case SyncManager.SYNCHRONIZATION_START_BROADCAST_EVENT:
                    setSyncing(true);
                    break;
                case SyncManager.QUEUE_PROCESSED_BROADCAST_EVENT:
                    setSyncing(false);
                    if (mSyncRequested) {
                        mSyncRequested = false;
                        String message = getString(intent.getBooleanExtra("success", false) ? R.string.sync_succeeded : R.string.sync_failed);
                        String warnings = intent.getStringExtra("warnings");
                        if (warnings != null) {
                            message += "\n" + warnings;
                        }
                        Toast.makeText(ActionBarSyncActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };
}
