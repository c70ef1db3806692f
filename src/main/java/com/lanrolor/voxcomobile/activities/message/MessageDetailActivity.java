package com.lanrolor.voxcomobile.activities.message;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;

/**
 * Shows one message, passed whole as the "messageIntent" extra: sender (or recipients for a sent
 * message), date and body. The list has already marked it read.
 */
public class MessageDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MessageVM message = (MessageVM) getIntent().getSerializableExtra("messageIntent");

        ((TextView) findViewById(R.id.contact)).setText(message.formatContactForShowing());
        if (message.createdOn != null)
            ((TextView) findViewById(R.id.date)).setText(
                    DateHelper.getLocalizedShortDateTimeFormat().format(message.createdOn));
        ((TextView) findViewById(R.id.body)).setText(message.body);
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
