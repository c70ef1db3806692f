/*
 * Wraps a single string as a Realm object; toString returns the wrapped value itself, which is
 * null until a string is set.
 */
package com.lanrolor.models.realm;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    private String string;

    public RealmString() {
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
