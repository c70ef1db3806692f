// Stands in for Realm Java (io.realm.Realm): an in-memory store, as Realm's native library cannot load on a desktop JVM.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per configuration name, kept in memory. As in Realm, each thread shares one
 * ref-counted instance per store, writes are serialised by the store's (reentrant) write lock,
 * and closing the thread's last instance inside a transaction rolls the transaction back.
 */
public class Realm {
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    private final Store store;
    private int references;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Empty in this stub, while Realm.init loads the native library and sets up the default
     * configuration; no setup is needed here before getInstance.
     */
    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Store store = stores.computeIfAbsent(configuration.name, name -> new Store());
        Realm realm = store.instances.get();
        if (realm == null) {
            realm = new Realm(store);
            store.instances.set(realm);
        }
        realm.references++;
        return realm;
    }

    public void close() {
        if (references == 0 || --references > 0) {
            return;
        }
        store.instances.remove();
        if (isInTransaction()) {
            store.rollback();
            while (store.lock.isHeldByCurrentThread()) {
                store.lock.unlock();
            }
        }
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    /**
     * Waits for other threads' transactions; nested calls on one thread join the open one.
     */
    public void beginTransaction() {
        // Realm throws IllegalStateException on a nested beginTransaction; here the reentrant lock
        // lets the same thread lock again, and only the outermost call, at hold count 1, takes the
        // snapshot that a rollback returns to.
        store.lock.lock();
        if (store.lock.getHoldCount() == 1) {
            store.snapshot();
        }
    }

    public void commitTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Not in a transaction.");
        }
        if (store.lock.getHoldCount() == 1) {
            store.undo = null;
        }
        store.lock.unlock();
    }

    /**
     * Rolls the open transaction back to where it began.
     */
    public void cancelTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Not in a transaction.");
        }
        store.rollback();
        store.lock.unlock();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, store.table(clazz));
    }

    public <E> E createObject(Class<E> clazz) {
        if (primaryKey(clazz) != null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has a primary key, which must be given.");
        }
        return add(clazz, null, null);
    }

    /**
     * An Integer or Long key is coerced to the type of the @PrimaryKey field.
     */
    public <E> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        }
        Object value = primaryKeyValue;
        if (value instanceof Number && (key.getType() == long.class || key.getType() == Long.class)) {
            value = ((Number) value).longValue();
        } else if (value instanceof Number && (key.getType() == int.class || key.getType() == Integer.class)) {
            value = ((Number) value).intValue();
        }
        return add(clazz, key, value);
    }

    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        return copyFromRealm(realmObject, Integer.MAX_VALUE);
    }

    public <E extends RealmObject> E copyFromRealm(E realmObject, int maxDepth) {
        // Realm rejects a negative maxDepth and an object that is not a valid managed one with
        // IllegalArgumentException; this stub checks neither and copies any object, leaving its
        // links and lists null when maxDepth is below 1.
        return copy(realmObject, 0, maxDepth, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        return copyFromRealm(realmObjects, Integer.MAX_VALUE);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects, int maxDepth) {
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E realmObject : realmObjects) {
            result.add(copy(realmObject, 0, maxDepth, copies));
        }
        return result;
    }

    private <E> E add(Class<E> clazz, Field key, Object value) {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        List<Object> table = store.table(clazz);
        if (key != null) {
            for (Object row : table.toArray()) {
                if (RealmQuery.equal(read(key, row), value)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value);
                }
            }
        }
        E object = newInstance(clazz);
        for (Field field : fields(clazz)) {
            if (field.getType() == RealmList.class && read(field, object) == null) {
                write(field, object, new RealmList<>());
            }
        }
        if (key != null) {
            write(key, object, value);
        }
        ((RealmObject) object).store = store;
        table.add(object);
        return object;
    }

    /**
     * Detached copy whose links and lists are copied down to maxDepth; deeper ones are null.
     */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E object, int depth, int maxDepth, Map<Object, Object> copies) {
        if (copies.containsKey(object)) {
            return (E) copies.get(object);
        }
        E copy = (E) newInstance(object.getClass());
        copies.put(object, copy);
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = depth < maxDepth ? copy(value, depth + 1, maxDepth, copies) : null;
            } else if (value instanceof RealmList) {
                RealmList<Object> list = null;
                if (depth < maxDepth) {
                    list = new RealmList<>();
                    for (Object item : (RealmList<?>) value) {
                        list.add(copy(item, depth + 1, maxDepth, copies));
                    }
                }
                value = list;
            }
            write(field, copy, value);
        }
        return copy;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The persisted fields: not static, transient or @Ignore.
     */
    static List<Field> fields(Class<?> clazz) {
        return fieldCache.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isAnnotationPresent(Ignore.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static class Store {
        final ReentrantLock lock = new ReentrantLock();
        final ThreadLocal<Realm> instances = new ThreadLocal<>();
        final Map<Class<?>, List<Object>> tables = new ConcurrentHashMap<>();
        /** Rows, tables and lists as they were when the open transaction began. */
        Map<Object, Object> undo;

        List<Object> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> Collections.synchronizedList(new ArrayList<>()));
        }

        void snapshot() {
            undo = new IdentityHashMap<>();
            for (List<Object> table : tables.values()) {
                undo.put(table, new ArrayList<>(table));
                for (Object row : table) {
                    List<Field> fields = fields(row.getClass());
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = read(fields.get(i), row);
                        if (values[i] instanceof RealmList) {
                            undo.put(values[i], new ArrayList<>((RealmList<?>) values[i]));
                        }
                    }
                    undo.put(row, values);
                }
            }
        }

        @SuppressWarnings("unchecked")
        void rollback() {
            for (List<Object> table : tables.values()) {
                if (!undo.containsKey(table)) {
                    table.clear();
                }
            }
            for (Map.Entry<Object, Object> entry : undo.entrySet()) {
                if (entry.getKey() instanceof List) {
                    List<Object> list = (List<Object>) entry.getKey();
                    list.clear();
                    list.addAll((List<Object>) entry.getValue());
                } else {
                    List<Field> fields = fields(entry.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        write(fields.get(i), entry.getKey(), ((Object[]) entry.getValue())[i]);
                    }
                    ((RealmObject) entry.getKey()).store = this;
                }
            }
            undo = null;
        }

        /**
         * Removes the row, nulls every link to it and takes it out of every list holding it.
         */
        void delete(RealmObject row) {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
            table(row.getClass()).removeIf(other -> other == row);
            for (List<Object> table : tables.values()) {
                for (Object other : table.toArray()) {
                    for (Field field : fields(other.getClass())) {
                        if (field.getType().isInstance(row) && read(field, other) == row) {
                            write(field, other, null);
                        } else if (field.getType() == RealmList.class && read(field, other) != null) {
                            ((RealmList<?>) read(field, other)).removeIf(item -> item == row);
                        }
                    }
                }
            }
        }
    }
}
