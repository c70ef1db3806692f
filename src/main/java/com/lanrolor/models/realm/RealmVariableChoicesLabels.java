/*
 * Looks up a variable's choice labels by choice key and then by language. It holds the nested map
 * passed in, not a copy, so later changes to that map show in lookups.
 */
package com.lanrolor.models.realm;

import java.util.Map;

public class RealmVariableChoicesLabels {
    private String variableName;
    private Map<String, Map<String, String>> inner;

    public RealmVariableChoicesLabels(String variableName) {
        this.variableName = variableName;
    }

    public void fillFromHashMap(Map<String, Map<String, String>> map) {
        inner = map;
    }

    // falls back to the key itself when no label is found
    public String get(String key, String lang) {
        // fillFromHashMap must run before get, because inner starts null and is read here without
        // a check.
        if (inner.containsKey(key) && inner.get(key).containsKey(lang)) {
            return inner.get(key).get(lang);
        }
        return key;
    }
}
