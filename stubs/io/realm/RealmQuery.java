// Stands in for Realm Java (io.realm.RealmQuery): filters an in-memory table by Java field names.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * As in Realm, consecutive conditions are AND-ed and bind tighter than or(), so "a or b c" reads
 * "a OR (b AND c)". A path through a null link ("survey.id") matches nothing.
 */
public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Object> table;
    /** Open groups, innermost first; each is a list of OR-ed alternatives of AND-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;
    private Field distinct;

    RealmQuery(Class<E> clazz, List<Object> table) {
        this.clazz = clazz;
        this.table = table;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    /**
     * Case.INSENSITIVE compares with Java's equalsIgnoreCase across all of Unicode, while Realm
     * folds case only for Latin-1 characters, so non-Latin strings that differ in case match here
     * but not in Realm.
     */
    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> casing == Case.INSENSITIVE && v != null && value != null ? value.equalsIgnoreCase((String) v) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, v -> !equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !equal(v, value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return add(fieldName, v -> v != null && ((Date) v).compareTo(value) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> group = matcher(groups.pop());
        conditions().add(group);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = comparator(clazz, fieldName, sortOrder);
        return this;
    }

    /**
     * Keeps the first object for each value of the field.
     */
    public RealmQuery<E> distinct(String fieldName) {
        distinct = Realm.field(clazz, fieldName);
        return this;
    }

    /**
     * A Long for integer fields, a Double for floating ones, null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E row : findAll()) {
            Number value = (Number) Realm.read(field, row);
            if (value instanceof Double || value instanceof Float) {
                value = value.doubleValue();
            } else if (value != null) {
                value = value.longValue();
            }
            if (value != null && (max == null || ((Comparable<Number>) value).compareTo(max) > 0)) {
                max = value;
            }
        }
        return max;
    }

    public long count() {
        return findAll().size();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        Predicate<Object> match = matcher(groups.getLast());
        List<E> rows = new ArrayList<>();
        for (Object row : table.toArray()) {
            if (match.test(row)) {
                rows.add((E) row);
            }
        }
        // Sorting always runs before distinct here, whatever order sort() and distinct() were
        // called in, whereas Realm applies them in call order.
        if (order != null) {
            rows.sort(order);
        }
        if (distinct != null) {
            Set<Object> seen = new HashSet<>();
            rows.removeIf(row -> !seen.add(Realm.read(distinct, row)));
        }
        // The results are a copy fixed at this call, unlike Realm's RealmResults, which are live
        // and follow later changes to the Realm, so rows added or deleted afterwards do not show
        // up here.
        return new RealmResults<>(clazz, rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Resolves the path now, so an unknown field name throws here as in Realm.
     */
    private RealmQuery<E> add(String path, Predicate<Object> test) {
        List<Field> chain = new ArrayList<>();
        Class<?> type = clazz;
        for (String name : path.split("\\.")) {
            Field field = Realm.field(type, name);
            chain.add(field);
            type = field.getType();
        }
        conditions().add(row -> {
            Object value = row;
            for (Field field : chain) {
                if (value == null) {
                    return false;
                }
                value = Realm.read(field, value);
            }
            return test.test(value);
        });
        return this;
    }

    private List<Predicate<Object>> conditions() {
        List<List<Predicate<Object>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        return row -> group.stream().anyMatch(conditions -> conditions.stream().allMatch(condition -> condition.test(row)));
    }

    /**
     * Realm keeps every integer as int64, so an int compares equal to the same long.
     */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    static <T> Comparator<T> comparator(Class<?> clazz, String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<Object> values = Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));
        Comparator<T> comparator = (a, b) -> values.compare(Realm.read(field, a), Realm.read(field, b));
        return sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
    }
}
