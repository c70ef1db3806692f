// Stands in for Realm Java (io.realm.RealmList): a list field of an in-memory model.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /**
     * Deletes every item from the Realm and empties the list.
     */
    public boolean deleteAllFromRealm() {
        // Works on an unmanaged list too; Realm throws UnsupportedOperationException.
        boolean deleted = !isEmpty();
        for (Object item : toArray()) {
            ((RealmObject) item).deleteFromRealm();
        }
        clear();
        return deleted;
    }
}
