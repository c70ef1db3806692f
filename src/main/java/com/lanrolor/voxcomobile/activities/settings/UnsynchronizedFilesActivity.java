package com.lanrolor.voxcomobile.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrolor.models.facades.AudioFileFacade;
import com.lanrolor.models.facades.RespondentFileFacade;
import com.lanrolor.models.realm.RealmAudioFile;
import com.lanrolor.models.realm.RealmRespondentFile;
import com.lanrolor.models.viewmodels.RespondentFileVM;
import com.lanrolor.network.SyncManager;
import com.lanrolor.voxcomobile.R;

/**
 * Lists the attached and audio files that failed to upload. The toolbar's sync action is the
 * retry: it starts an UNSYNCHRONIZED_FILES sync, and the list reloads when a sync ends.
 */
public class UnsynchronizedFilesActivity extends SettingsBaseActivity {

    private ArrayAdapter<RespondentFileVM> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.unsynchronized_files);
        setSyncType(SyncManager.SyncType.UNSYNCHRONIZED_FILES);
        setSyncVisible(true);

        // Rows show RespondentFileVM.toString: name, size, survey id and variable.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(list);
    }

    /**
     * Loads here rather than in onCreate, so a sync that ended while paused is shown too.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncEndReceiver,
                new IntentFilter(SyncManager.QUEUE_PROCESSED_BROADCAST_EVENT));
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncEndReceiver);
    }

    private BroadcastReceiver mSyncEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private void refresh() {
        mAdapter.clear();
        // The view models are built before the facades close, while the rows can still be read.
        try (RespondentFileFacade facade = new RespondentFileFacade(this)) {
            for (RealmRespondentFile file : facade.findAllFailed())
                mAdapter.add(new RespondentFileVM(file));
        }
        try (AudioFileFacade facade = new AudioFileFacade(this)) {
            for (RealmAudioFile file : facade.findAllFailed())
                mAdapter.add(new RespondentFileVM(file));
        }
    }
}
