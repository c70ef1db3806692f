package com.lanrolor.voxcomobile.activities.settings;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrolor.models.facades.RespondentFacade;
import com.lanrolor.models.viewmodels.RespondentVM;
import com.lanrolor.utils.DateHelper;
import com.lanrolor.voxcomobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the soft-deleted respondents still on the device, one text row each: ids, deletion date
 * and reason, and the date they are purged.
 */
public class DeletedRespondentsActivity extends SettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.respondents_historical_data);

        DateFormat dateFormat = DateHelper.getLocalizedShortDateTimeFormat();
        List<String> rows = new ArrayList<>();
        // Safe delete sets the deletion date, reason and purge date together, so none is null here.
        try (RespondentFacade facade = new RespondentFacade(this)) {
            for (RespondentVM respondent : RespondentVM.listFromRespondents(facade.findAllDeleted()))
                rows.add(getString(R.string.deleted_respondent_row, respondent.respondentId, respondent.surveyId,
                        dateFormat.format(respondent.deletedDate), respondent.deletionReason,
                        dateFormat.format(respondent.purgeDate)));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        ((ViewGroup) findViewById(R.id.content_frame)).addView(list);
    }
}
