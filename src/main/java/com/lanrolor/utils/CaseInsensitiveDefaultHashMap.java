/*
 * Makes string keys case-insensitive by upper-casing them in the US locale on get, put,
 * containsKey and remove, on top of DefaultHashMap's create-on-read behaviour. For example, "yes"
 * and "YES" share one entry.
 */
package com.lanrolor.utils;

import java.util.Locale;

public class CaseInsensitiveDefaultHashMap<V> extends DefaultHashMap<String, V>
{
    private static final long serialVersionUID = -2658377479920164108L;

    public CaseInsensitiveDefaultHashMap() {
        super();
    }

    public CaseInsensitiveDefaultHashMap(V instance) {
        super(instance);
    }

    @Override
    public V get(Object key) {
        // A null key throws here because toString is called on it.
        return super.get(key.toString().toUpperCase(Locale.US));
    }

    @Override
    public V put(String key, V value) {
        return super.put(key.toUpperCase(Locale.US), value);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key.toString().toUpperCase(Locale.US));
    }

    @Override
    public V remove(Object key) {
        return super.remove(key.toString().toUpperCase(Locale.US));
    }
}
