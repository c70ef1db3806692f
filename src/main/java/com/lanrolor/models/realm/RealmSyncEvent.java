/*
 * Persists one sync attempt as a Realm object, tying a message and a success flag to a survey id,
 * a respondent id and a date. The event type is kept as an enum ordinal in typeRaw. getType and
 * setType convert on each call, so the stored int is the only source of the type.
 */
package com.lanrolor.models.realm;

import com.google.gson.annotations.SerializedName;
import com.lanrolor.models.enums.SyncEventType;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

@SuppressWarnings({"Realm", "unused"})
public class RealmSyncEvent extends RealmObject {
    @PrimaryKey
    private long id;
    private String message;
    private boolean successful;
    private long surveyId;
    private long respondentId;
    // enum stored by ordinal
    @SerializedName("type")
    private int typeRaw;
    @Ignore
    private transient SyncEventType type;
    private Date date;

    public RealmSyncEvent() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public long getRespondentId() {
        return respondentId;
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }

    public int getTypeRaw() {
        return typeRaw;
    }

    public void setTypeRaw(int typeRaw) {
        this.typeRaw = typeRaw;
    }

    // Looks up values() by the raw int. A value outside the enum's range throws
    // ArrayIndexOutOfBoundsException, and an event whose type was never set reads as the first
    // constant (raw 0).
    public SyncEventType getType() {
        return SyncEventType.values()[getTypeRaw()];
    }

    // The type must be non-null, because its ordinal is read without a check.
    public void setType(SyncEventType type) {
        setTypeRaw(type.ordinal());
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
