// Stands in for Realm Java (io.realm.RealmMigration); compile only, the in-memory store never migrates.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
