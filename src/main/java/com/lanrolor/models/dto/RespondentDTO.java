/*
 * Applies a server respondent to its stored RealmRespondent, and tells whether the respondent
 * belongs to the signed-in user and whether its location is "Server". update first fills the uuid
 * and seed if they are missing, then copies the server fields. It then marks the row as
 * synchronized with the server and not to be deleted after sync, and rewrites the column values as
 * an ordered map.
 */
package com.lanrolor.models.dto;

import android.content.Context;

import com.lanrolor.LanrolorApi;
import com.lanrolor.models.enums.DispositionCode;
import com.lanrolor.models.enums.RespondentLocation;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.models.realm.RealmRespondent;
import com.lanrolor.utils.EnumUtils;

import io.realm.Realm;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RespondentDTO implements UpdateOperation<RealmRespondent> {
    public long id;
    public String offlineUUID;
    public long offlineUserId;
    public String offlineUserName;

    public String pin;
    public String email;
    public String phone;
    public String language;
    public String timeZone;

    public List<ColumnDTO> columns;

    public boolean active;
    public String disposition;
    public String location;

    public Date lastActivity;
    public Date modifiedOn;
    public Date appointmentDate;
    public Map<String, Integer> matrixByBlockName;

    public boolean simulated;
    public String firstAnsweredQuestion;
    public String lastAnsweredQuestion;

    public void update(RealmRespondent resultRespondent, Realm realm) {
        // The uuid is set only once, from offlineUUID when present and otherwise at random, so
        // later updates never change an existing uuid.
        if (resultRespondent.getUuid() == null) {
            resultRespondent.setUuid(offlineUUID != null ? offlineUUID : UUID.randomUUID().toString());
        }

        // A seed of 0 is taken as unset and replaced by a random int.
        if (resultRespondent.getSeed() == 0) {
            resultRespondent.setSeed(new Random().nextInt());
        }

        resultRespondent.setRespondentId(id);
        resultRespondent.setPin(pin);
        resultRespondent.setEmail(email);
        resultRespondent.setPhone(phone);
        resultRespondent.setTimeZone(timeZone);
        resultRespondent.setLanguage(language);
        resultRespondent.setLocation(EnumUtils.tryValueOf(RespondentLocation.class, location));
        resultRespondent.setAppointmentDate(appointmentDate);
        resultRespondent.setModifiedDate(modifiedOn);
        resultRespondent.setDispositionCode(EnumUtils.tryValueOf(DispositionCode.class, disposition));
        resultRespondent.setSynchronizedWithServer(true);
        resultRespondent.setFirstAnsweredQuestion(firstAnsweredQuestion);
        resultRespondent.setLastAnsweredQuestion(lastAnsweredQuestion);
        resultRespondent.setDeleteAfterSync(false);

        // Only a row that already has a survey gets its deleted and purge dates cleared.
        if (resultRespondent.getSurvey() != null) {
            resultRespondent.setDeletedDate(null);
            resultRespondent.setPurgeDate(null);
        }

        // LinkedHashMap keeps the columns in server order. A repeated variable keeps its first
        // position but takes its last value.
        Map<String, String> columnsMap = new LinkedHashMap<>();
        if (columns != null)
            for (ColumnDTO column : columns) {
                columnsMap.put(column.variable, column.value);
            }
        resultRespondent.setColumnMap(realm, columnsMap);
    }

    public boolean isCurrentUser(Context context) {
        return LanrolorApi.getUserId(context) == offlineUserId;
    }

    public boolean isLocationServer(Context context){
        // location must be non-null here, and the match is exact and case-sensitive.
        if(location.equals("Server"))
            return true;
        return false;
    }
}
