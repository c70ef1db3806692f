package com.lanrolor.voxcomobile.activities.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanrolor.voxcomobile.R;
import com.lanrolor.voxcomobile.activities.shared.ActionBarSyncActivity;

/**
 * Base of the screens opened from Settings: the shared layout's Toolbar with up navigation that
 * finishes, and the content in R.id.content_frame. The sync action is hidden unless a subclass
 * shows it again.
 */
abstract class SettingsBaseActivity extends ActionBarSyncActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSyncVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
