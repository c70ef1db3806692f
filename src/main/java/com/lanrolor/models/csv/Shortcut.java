/*
 * Shortcut entry: block name from column 1, type from column 3 and caption from column 4.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;

import java.io.Serializable;

public class Shortcut implements Serializable {
    @MapColumn(3)
    public String type;

    @MapColumn(1)
    public String blockName;

    @MapColumn(4)
    public String caption;

}
