/*
 * Realm entity for one audio recording, holding its file name, length, size, variable name,
 * matrix, status and error message. Setters on a managed instance must run inside a Realm write
 * transaction. The respondent ID is held twice, once through the respondent link and once as a
 * plain field, and getRespondentId chooses between them. The survey ID exists only as a plain
 * field.
 */
package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Records one audio recording per respondent and variable, keeping survey and respondent IDs on
 * the object itself so they are still available without the link.
 */
public class RealmAudioFile extends RealmObject {

    @PrimaryKey
    private long id;
    private String filename;
    private long audioLength;
    private long size;
    private String variableName;
    private int matrix;
    private int status;
    private String errorMessage;

    /**
     * May be null. When the linked respondent is deleted, Realm clears this link, and
     * getRespondentId then reads the stored respondentId instead.
     */
    private RealmRespondent respondent;

    private long respondentId;
    private long surveyId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(long audioLength) {
        this.audioLength = audioLength;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public int getMatrix() {
        return matrix;
    }

    public void setMatrix(int matrix) {
        this.matrix = matrix;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setRespondent(RealmRespondent respondent) {
        this.respondent = respondent;
    }

    /**
     * Unlike getRespondentId, this always returns the stored field and never looks at the
     * respondent link.
     */
    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public RealmRespondent getRespondent() {
        return respondent;
    }

    /**
     * As in RealmRespondentFile, a linked respondent's respondentId takes priority over this
     * object's own field, which is only a fallback for unlinked files.
     */
    public long getRespondentId() {
        // Example: a linked respondent with ID 42 and a stored respondentId of 7 gives 42; with no
        // link, the result is 7.
        if (respondent != null) {
            return this.respondent.getRespondentId();
        }
        return this.respondentId;
    }

    /**
     * Writes only the fallback field, so while a respondent is linked, the value set here is not
     * what getRespondentId returns.
     */
    public void setRespondentId(long id) {
        this.respondentId = id;
    }
}
