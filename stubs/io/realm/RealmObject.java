// Stands in for Realm Java (io.realm.RealmObject): base of the in-memory store's models.
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; null for copies and deleted objects. */
    transient Realm.Store store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not managed by Realm or was deleted.");
        }
        store.delete(this);
        store = null;
    }
}
