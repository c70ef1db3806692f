package com.lanrolor.voxcomobile.activities.settings;

import android.os.Bundle;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.fragments.settings.DebugLogsFragment;
import com.lanrolor.voxcomobile.fragments.shared.OnListFragmentInteractionListener;

/**
 * Hosts DebugLogsFragment. The listener is required by BasicRecyclerFragment; the fragment opens
 * DebugLogDetailActivity itself.
 */
public class DebugLogsActivity extends SettingsBaseActivity implements OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_action_view_logs);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new DebugLogsFragment())
                    .commit();
    }

    @Override
    public void onListFragmentInteraction(Object item) {
    }
}
