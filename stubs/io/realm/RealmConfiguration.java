// Stands in for Realm Java (io.realm.RealmConfiguration): only the name matters to the in-memory store.
package io.realm;

public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    /**
     * Schema version, migration and compaction are accepted and ignored: an in-memory store
     * always starts empty at the current schema.
     */
    public static class Builder {
        private String name = "default.realm";

        /**
         * Accepts null or empty, unlike Realm, which throws IllegalArgumentException.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
