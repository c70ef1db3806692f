/*
 * Selection variable whose name comes from column 4, with properties inherited from
 * ElementWithProperties.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;

import java.io.Serializable;

public class SelectionVariable extends ElementWithProperties implements Serializable {
    private static final String TAG = "SelectionVariable";

    @MapColumn(4)
    public String name;
}
