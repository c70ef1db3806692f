/*
 * Stores strings passed to add in upper case in the US locale, and upper-cases the argument of
 * contains, indexOf, lastIndexOf and remove. For example, "abc" is kept as "ABC" and is found by
 * "Abc".
 */
package com.lanrolor.utils;

import java.util.ArrayList;
import java.util.Locale;

public class CaseInsensitiveList extends ArrayList<String>
{
    private static final long serialVersionUID = -2290595356226915647L;

    @Override
    public void add(int index, String element) {
        super.add(index, element.toUpperCase(Locale.US));
    }

    @Override
    public boolean add(String o) {
        return super.add(o.toUpperCase(Locale.US));
    }

    @Override
    public boolean contains(Object element) {
        // A null element throws here because toString is called on it.
        String el = element.toString().toUpperCase(Locale.US);
        return super.contains(el);
    }

    @Override
    public int indexOf(Object element) {
        String el = element.toString().toUpperCase(Locale.US);
        return super.indexOf(el);
    }

    @Override
    public int lastIndexOf(Object element) {
        String el = element.toString().toUpperCase(Locale.US);
        return super.lastIndexOf(el);
    }

    @Override
    public boolean remove(Object element) {
        String el = element.toString().toUpperCase(Locale.US);
        return super.remove(el);
    }
}
