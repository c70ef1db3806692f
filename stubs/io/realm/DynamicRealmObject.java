// Stands in for Realm Java (io.realm.DynamicRealmObject); compile only, the in-memory store never migrates.
package io.realm;

import java.util.Date;

/**
 * Abstract here with no bodies; Realm's own class is concrete and extends RealmObject.
 */
public abstract class DynamicRealmObject {
    public abstract DynamicRealmObject getObject(String fieldName);

    public abstract long getLong(String fieldName);

    public abstract String getString(String fieldName);

    public abstract boolean getBoolean(String fieldName);

    public abstract Date getDate(String fieldName);

    public abstract RealmList<DynamicRealmObject> getList(String fieldName);

    public abstract void setLong(String fieldName, long value);

    public abstract void setString(String fieldName, String value);

    public abstract void setInt(String fieldName, int value);

    public abstract void set(String fieldName, Object value);
}
