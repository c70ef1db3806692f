/*
 * Language entry: column 1 gives its code, and isDefault is mapped as true when column 4 reads
 * Default.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;

import java.io.Serializable;

public class Language implements Serializable {

    @MapColumn(1)
    public String code;

    @MapColumn(value = 4, trueString = "Default")
    public boolean isDefault;
}
