/*
 * Base for most models: a name from column 1 and a string map of settings built from setting child
 * rows, with column 1 as key and column 4 as value. The readers mirror ElementWithProperties: an
 * absent key gives null, the default (0 unless given) or false, and an unparsable integer gives
 * the default. hasSetting lets callers tell a missing setting from one set to something other than
 * True.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.utils.EnumUtils;

import java.io.Serializable;
import java.util.Map;

public class ElementWithSettings implements Serializable {

    @MapColumn(1)
    public String name;

    @MapRow(value = NodeType.SETTING, keyColumn = 1, valueColumn = 4)
    public Map<String, String> settings;

    public String getSettingValue(String key) {
        if(!settings.containsKey(key)) return null;
        return settings.get(key);
    }

    public int getSettingInteger(String key){
        return getSettingInteger(key, 0);
    }

    public int getSettingInteger(String key, int defaultValue){
        if(!settings.containsKey(key)) return defaultValue;
        try{
            return Integer.valueOf(settings.get(key));
        }
        catch (IllegalArgumentException iae){
            return defaultValue;
        }
    }

    public boolean hasSetting(String key) {
        return settings.containsKey(key);
    }

    public boolean getSettingBoolean(String key) {
        return getSettingBoolean(key, "True");
    }

    public boolean getSettingBoolean(String key, String trueValue){
        if(!settings.containsKey(key)) return false; // a missing setting means false
        return settings.get(key).equals(trueValue);
    }

    /**
     * Parsing goes through EnumUtils.tryValueOf, and any IllegalArgumentException it throws
     * becomes null.
     */
    public <E extends Enum<E>> E getSettingEnum(Class<E> enumType, String key){
        if(!settings.containsKey(key)) return null;
        try {
            return EnumUtils.tryValueOf(enumType, settings.get(key));
        }
        catch (IllegalArgumentException e){
            return null;
        }

    }
}
