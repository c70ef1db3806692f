package com.lanrolor.models.realm;

import io.realm.RealmObject;

/**
 * One key/value column of a respondent or survey; it has no primary key.
 */
public class RealmColumn extends RealmObject {

    /**
     * With no primary key, nothing here stops two columns with the same key.
     */
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
