// Stands in for Realm Java (io.realm.RealmSchema); compile only, the in-memory store never migrates.
package io.realm;

public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);

    public abstract RealmObjectSchema rename(String oldClassName, String newClassName);

    public abstract RealmObjectSchema create(String className);
}
