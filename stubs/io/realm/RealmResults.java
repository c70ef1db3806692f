// Stands in for Realm Java (io.realm.RealmResults): a snapshot of a query's matches.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Modifiable snapshot; Realm's results are live and unmodifiable.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final Class<E> clazz;

    RealmResults(Class<E> clazz, Collection<E> rows) {
        super(rows);
        this.clazz = clazz;
    }

    /**
     * Returns a sorted copy; this result is left as it is.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(clazz, this);
        sorted.sort(RealmQuery.comparator(clazz, fieldName, sortOrder));
        return sorted;
    }
}
