package com.lanrolor.voxcomobile.activities.settings;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrolor.utils.FileUtils;
import com.lanrolor.voxcomobile.R;

import java.io.File;

/**
 * Shows the text of one log file, passed as the "file" extra, titled by the file's name.
 */
public class DebugLogDetailActivity extends SettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = (File) getIntent().getSerializableExtra("file");
        setTitle(file.getName());

        TextView text = new TextView(this);
        text.setText(FileUtils.readToEnd(file));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(scroll);
    }
}
