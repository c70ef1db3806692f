package com.lanrolor.models.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A message contact, keyed by the server's contact id.
 */
public class RealmContact extends RealmObject {

    /**
     * There is no setter, so the id can only be given when the object is created.
     */
    @PrimaryKey
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
