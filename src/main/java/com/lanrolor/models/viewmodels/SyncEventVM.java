/*
 * Copies a stored sync event into a plain object with public fields, one view model per event, so
 * display code doesn't touch the database.
 */
package com.lanrolor.models.viewmodels;

import com.lanrolor.models.enums.SyncEventType;
import com.lanrolor.models.realm.RealmSyncEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncEventVM {
    public SyncEventType type;
    public long id;
    public String message;
    public boolean successful;
    public long surveyId;
    public long respondentId;
    public Date date;

    public SyncEventVM(RealmSyncEvent event) {
        id = event.getId();
        message = event.getMessage();
        successful = event.isSuccessful();
        surveyId = event.getSurveyId();
        respondentId = event.getRespondentId();
        date = event.getDate();
        type = event.getType();
    }

    /**
     * Builds one view model per event in the same order; an empty list gives an empty list.
     */
    public static List<SyncEventVM> listFromEvents(List<RealmSyncEvent> events) {

        List<SyncEventVM> vms = new ArrayList<SyncEventVM>(events.size());

        for (RealmSyncEvent event : events) {
            vms.add(new SyncEventVM(event));
        }

        return vms;
    }
}
