/*
 * Selection with a value from column 4 and inherited properties; score carries no mapping
 * annotation.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;

import java.io.Serializable;

public class Selection extends ElementWithProperties implements Serializable {
    private static final String TAG = "Selection";

    @MapColumn(4)
    public String value;

    public int score;
}
