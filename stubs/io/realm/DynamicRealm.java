// Stands in for Realm Java (io.realm.DynamicRealm); compile only, the in-memory store never migrates.
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
