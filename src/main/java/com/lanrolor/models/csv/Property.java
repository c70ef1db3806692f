/*
 * One property row: text from column 2, type from column 3 and value from column 4.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.models.enums.PropertyType;

import java.io.Serializable;

public class Property implements Serializable {

    @MapColumn(2)
    public String text;
    @MapColumn(4)
    public String value;
    @MapColumn(3)
    public PropertyType type;
}
