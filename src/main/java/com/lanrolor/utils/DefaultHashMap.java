/*
 * A HashMap whose get, for a missing key, first stores a new object of the default instance's
 * class under that key and then returns it. Without a default instance it behaves like a plain
 * HashMap.
 */
package com.lanrolor.utils;

import java.util.HashMap;

public class DefaultHashMap<K,V> extends HashMap<K,V>
{
    private static final long serialVersionUID = 104905890033260908L;
    private V instance;

    public DefaultHashMap() {
        super();
    }

    public DefaultHashMap(V instance) {
        super();
        this.instance = instance;
    }

    @Override
    public V get(Object key) {
        if (!containsKey(key) && instance != null) {
            try {
				@SuppressWarnings("unchecked")
				K k = (K) key;
                // The default's class needs an accessible no-argument constructor; if creation
                // fails, the error is printed and get returns null.
                put(k, (V) instance.getClass().newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.get(key);
    }
}
