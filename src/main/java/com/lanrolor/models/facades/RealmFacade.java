/*
 * Wraps one Realm instance and one RealmObject class to give id-based find, exists, create,
 * update, delete and copy helpers, with the key field named by getPrimaryKeyName. Writes run an
 * UpdateOperation on a managed object inside a transaction that the facade begins and commits only
 * when none is already open, so calls can be nested inside a caller's transaction. Creation takes
 * the next id from the current maximum key while holding a lock on the model class. close() closes
 * the realm and clears the field, and finalize warns when that was never done.
 */
package com.lanrolor.models.facades;

import android.content.Context;

import com.lanrolor.logging.FLog;
import com.lanrolor.models.facades.operations.UpdateOperation;
import com.lanrolor.realm.RealmFactory;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class RealmFacade<T extends RealmObject> implements Closeable {
    public final String TAG = RealmFacade.class.getSimpleName();
    /**
     * Set to null by close(); every other method uses it, so none may be called after closing.
     */
    public Realm realm;
    /**
     * The model class used for all queries, for createObject, for the reflective key accessors and
     * as the lock in onCreate.
     */
    private final Class<T> mClazz;

    public RealmFacade(Realm realm, Class<T> clazz) {
        this.realm = realm;
        mClazz = clazz;
    }

    /**
     * The realm from RealmFactory.getDefault is closed by this facade's close().
     */
    public RealmFacade(Context context, Class<T> clazz) {
        this(RealmFactory.getDefault(context), clazz);
    }

    /**
     * Runs only if the object is garbage collected, so the warning can come late or never, and it
     * does not close the realm itself.
     */
    @Override
    protected void finalize() throws Throwable {
        // Warn when the realm was never closed through close()
        if (realm != null) {
            FLog.w(TAG, "RealmFacade was finalized without being closed properly. Remember to call close() on all RealmFacade instances.");
        }

        super.finalize();
    }

    @Override
    public void close() {
        realm.close();
        realm = null;
    }

    /**
     * The key type is taken from the getter's return type, e.g. long for a getId that returns
     * long.
     */
    private Class getPrimaryKeyType() throws NoSuchMethodException {
        return getPrimaryKeyMethod().getReturnType();
    }

    /**
     * The three overloads query the key field with a String, long or int value and return the
     * first match or null.
     */
    public T find(String value) {
        return realm.where(mClazz).equalTo(getPrimaryKeyName(), value).findFirst();
    }

    public T find(long value) {
        return realm.where(mClazz).equalTo(getPrimaryKeyName(), value).findFirst();
    }

    public T find(int value) {
        return realm.where(mClazz).equalTo(getPrimaryKeyName(), value).findFirst();
    }

    public static Object getNextId(Realm realm, Class clazz, String primaryKey) {
        // max gives null on an empty table, so the first id is 1. Example: a Long max of 41 gives
        // 42L; an Integer max keeps the Integer type.
        Number number = realm.where(clazz).max(primaryKey);
        Object nextId = 1;

        if (number instanceof Integer) {
            nextId = number.intValue() + 1;
        } else if (number instanceof Long) {
            nextId = number.longValue() + 1;
        }

        return nextId;
    }

    public Object getNextId() {
        return getNextId(realm, mClazz, getPrimaryKeyName());
    }

    public boolean exists(String value) {
        return find(value) != null;
    }

    public boolean exists(long value) {
        return find(value) != null;
    }

    public boolean exists(int value) {
        return find(value) != null;
    }

    public void delete(String value) {
        onDelete(find(value));
    }

    public void delete(long value) {
        onDelete(find(value));
    }

    public void delete(int value) {
        onDelete(find(value));
    }

    /**
     * A missing row, meaning find returned null, is ignored.
     */
    private void onDelete(T model) {
        if (model == null) {
            return;
        }

        // A transaction is committed here only when it was begun here; inside a caller's
        // transaction the deletion waits for the caller's commit.
        boolean transaction = !realm.isInTransaction();

        if (transaction) {
            realm.beginTransaction();
        }

        model.deleteFromRealm();

        if (transaction) {
            realm.commitTransaction();
        }
    }

    /**
     * Realm.copyFromRealm returns unmanaged copies, which stay readable after the realm is closed.
     */
    public T copyFromRealm(T realmObject) {
        return realm.copyFromRealm(realmObject);
    }

    public T copyFromRealm(T realmObject, int maxDepth) {
        return realm.copyFromRealm(realmObject, maxDepth);
    }

    public List<T> copyFromRealm(Iterable<T> realmObjects) {
        return realm.copyFromRealm(realmObjects);
    }

    public List<T> copyFromRealm(Iterable<T> realmObjects, int maxDepth) {
        return realm.copyFromRealm(realmObjects, maxDepth);
    }

    private Method getPrimaryKeyMethod() throws NoSuchMethodException {
        String name = getPrimaryKeyName();
        // Example: key name "id" becomes "Id" and then "getId"; an empty name would make charAt
        // throw.
        String methodName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        methodName = "get" + methodName;

        return mClazz.getMethod(methodName);
    }

    private Method setPrimaryKeyMethod() throws NoSuchMethodException {
        String name = getPrimaryKeyName();
        String methodName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        methodName = "set" + methodName;

        // The setter is looked up with the getter's return type as its one parameter type.
        return mClazz.getMethod(methodName, getPrimaryKeyType());
    }

    public T create(UpdateOperation<T> operation) {
        return onCreate(operation, null);
    }

    public T create(UpdateOperation<T> operation, String primaryKey) {
        return onCreate(operation, primaryKey);
    }

    public T create(UpdateOperation<T> operation, long primaryKey) {
        return onCreate(operation, primaryKey);
    }

    public T create(UpdateOperation<T> operation, int primaryKey) {
        return onCreate(operation, primaryKey);
    }

    /**
     * primaryKey is null when create was called without a key.
     */
    private T onCreate(UpdateOperation<T> operation, Object primaryKey) {
        // Start a thread lock in here to prevent duplicate primary keys
        synchronized (mClazz) {
            boolean transaction = !realm.isInTransaction();

            if (transaction) {
                realm.beginTransaction();
            }

            // Choosing the id inside the lock and the transaction keeps two creates of the same
            // class in this process from reading the same maximum.
            if (isDefaultValue(primaryKey)) {
                primaryKey = getNextId();
            }

            // The update operation fills the row inside the same transaction in which it is
            // created; if it throws, a transaction begun here is cancelled with the half-made row.
            T model;
            try {
                model = realm.createObject(mClazz, primaryKey);
                operation.update(model, realm);
            } catch (RuntimeException e) {
                if (transaction) {
                    realm.cancelTransaction();
                }
                throw e;
            }

            if (transaction) {
                realm.commitTransaction();
            }

            return model;
        }
    }

    private boolean isDefaultValue(Object value) {
        // Example: Integer 0 and Long 0L both count as unset, but a String key counts as unset
        // only when null, so "0" is used as given.
        return value == null || value.equals(0) || value.equals((long) 0);

    }

    /**
     * A reflection failure is printed and turns into a null result.
     */
    private Object getPrimaryKey(T obj) {
        try {
            Method method = getPrimaryKeyMethod();
            return method.invoke(obj);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A reflection failure is printed and leaves the object unchanged.
     */
    private void setPrimaryKey(T obj, Object key) {
        try {
            Method method = setPrimaryKeyMethod();
            method.invoke(obj, key);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public T createOrUpdate(String primaryKey, UpdateOperation<T> operation) {
        // A null key, or a key with no row, creates a row under that key; a key that already has a
        // row updates that row.
        if (isDefaultValue(primaryKey) || !exists(primaryKey)) {
            return create(operation, primaryKey);
        } else {
            return update(primaryKey, operation);
        }
    }

    public T createOrUpdate(long primaryKey, UpdateOperation<T> operation) {
        // Example: key 0 always creates a new row with the next id, while an existing key such as
        // 12 runs the operation on row 12.
        if (isDefaultValue(primaryKey) || !exists(primaryKey)) {
            return create(operation, primaryKey);
        } else {
            return update(primaryKey, operation);
        }
    }

    public T createOrUpdate(int primaryKey, UpdateOperation<T> operation) {
        if (isDefaultValue(primaryKey) || !exists(primaryKey)) {
            return create(operation, primaryKey);
        } else {
            return update(primaryKey, operation);
        }
    }

    public T update(String primaryKey, UpdateOperation<T> operation) {
        return onUpdate(find(primaryKey), operation);
    }

    public T update(long primaryKey, UpdateOperation<T> operation) {
        return onUpdate(find(primaryKey), operation);
    }

    public T update(int primaryKey, UpdateOperation<T> operation) {
        return onUpdate(find(primaryKey), operation);
    }

    /**
     * Without a row, null is returned and the operation is never called.
     */
    private T onUpdate(T model, UpdateOperation<T> operation) {
        if (model == null) {
            return null;
        }

        boolean transaction = !realm.isInTransaction();

        if (transaction) {
            realm.beginTransaction();
        }

        operation.update(model, realm);

        if (transaction) {
            realm.commitTransaction();
        }

        return model;
    }

    public List<T> findAll() {
        return realm.where(mClazz).findAll();
    }

    /**
     * Key field used by find, delete, getNextId() and the reflective accessor lookup; here it is
     * always "id".
     */
    public String getPrimaryKeyName() {
        return "id";
    }
}
