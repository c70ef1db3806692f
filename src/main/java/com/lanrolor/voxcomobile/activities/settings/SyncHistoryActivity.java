package com.lanrolor.voxcomobile.activities.settings;

import android.os.Bundle;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.settings.SyncHistoryFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

/**
 * Hosts SyncHistoryFragment. The listener is required by BasicRecyclerFragment; the fragment
 * handles its own row taps.
 */
public class SyncHistoryActivity extends SettingsBaseActivity implements OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_action_sync_history);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SyncHistoryFragment())
                    .commit();
    }

    @Override
    public void onListFragmentInteraction(Object item) {
    }
}
