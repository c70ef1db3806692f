// Stands in for Realm Java (io.realm.Case).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
