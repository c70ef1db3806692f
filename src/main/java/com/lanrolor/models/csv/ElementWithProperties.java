/*
 * Base for models whose property child rows are collected into a map keyed by the PropertyType in
 * column 3, with typed readers over that map. Each reader checks the key first and falls back when
 * it is absent. Text, value and enum readers give null, the integer reader gives the given default
 * (0 if none) and the boolean reader gives false. Values that fail to parse fall back the same
 * way.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.PropertyType;

import java.io.Serializable;
import java.util.Map;

public class ElementWithProperties implements Serializable {

    @MapRow(value = NodeType.PROPERTY, keyColumn = 3)
    public Map<PropertyType, Property> properties;


    public String getPropertyText(PropertyType type){
        if(!properties.containsKey(type)) return null;
        return properties.get(type).text;
    }

    public String getPropertyValue(PropertyType type) {
        if(!properties.containsKey(type)) return null;
        return properties.get(type).value;
    }

    public int getPropertyInteger(PropertyType type){
        return getPropertyInteger(type, 0);
    }

    /**
     * Integer.valueOf throws NumberFormatException, a subclass of IllegalArgumentException, so
     * "12a" or a null value gives the default, while "7" gives 7.
     */
    public int getPropertyInteger(PropertyType type, int defaultValue){
        if(!properties.containsKey(type)) return defaultValue;
        try{
            return Integer.valueOf(properties.get(type).value);
        }
        catch (IllegalArgumentException iae){
            return defaultValue;
        }
    }

    public boolean getPropertyBoolean(PropertyType type) {
        return getPropertyBoolean(type, "True");
    }

    /**
     * The comparison is case-sensitive: with the default "True", a value of "true" gives false.
     */
    public boolean getPropertyBoolean(PropertyType type, String trueValue){
        if(!properties.containsKey(type)) return false; // a missing property means false
        return properties.get(type).value.equals(trueValue);
    }

    /**
     * Enum.valueOf needs the exact constant name, so an unknown name gives null.
     */
    public <E extends Enum<E>> E getPropertyEnum(Class<E> enumType, PropertyType type){
        if(!properties.containsKey(type)) return null;
        try {
            return Enum.valueOf(enumType, properties.get(type).value);
        }
        catch (IllegalArgumentException e){
            return null;
        }

    }
}
