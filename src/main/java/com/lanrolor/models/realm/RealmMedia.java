/*
 * Realm entity that ties a downloadable media file's URL and UUID to its survey, with a flag for
 * whether the local copy exists.
 */
package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A media file referenced by a survey, stored locally as "<uuid>.bin" once downloaded.
 */
public class RealmMedia extends RealmObject {

    @PrimaryKey
    private long id;
    private String url;
    private String uuid;
    private boolean downloaded;

    /**
     * A to-one link that Realm sets to null when the linked survey is deleted.
     */
    private RealmSurvey survey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Reports only the stored flag; it does not check that the file is on disk.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public RealmSurvey getSurvey() {
        return survey;
    }

    public void setSurvey(RealmSurvey survey) {
        this.survey = survey;
    }
}
