/*
 * Persists one file record tied to a respondent, with its filename, original path, size, media
 * type, variable name, matrix number, an int status and an error message. The record can link to a
 * RealmRespondent or hold the respondent and survey ids directly, and getRespondentId prefers the
 * link over the stored id.
 */
package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmRespondentFile extends RealmObject {

    @PrimaryKey
    private long id;
    private String filename;
    private String originalFilePath;
    private long size;
    private String variableName;
    private String mediaType;
    private int matrix;
    private int status;
    private String errorMessage;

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

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMediaType() {
        // Falls back to image/jpeg when no media type was set, so this never returns null, though
        // an empty string is returned unchanged.
        return mediaType == null ? "image/jpeg" : mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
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

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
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

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public RealmRespondent getRespondent() {
        return respondent;
    }

    public long getRespondentId() {
        // Returns the linked respondent's respondentId, not its primary key id, and uses the
        // stored field only when no respondent is linked, so setRespondentId has no visible effect
        // while a link exists.
        if (respondent != null) {
            return this.respondent.getRespondentId();
        }
        return this.respondentId;
    }

    public void setRespondentId(long id) {
        this.respondentId = id;
    }
}
