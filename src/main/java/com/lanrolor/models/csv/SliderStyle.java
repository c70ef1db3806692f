/*
 * Slider style identified by an id from column 4, with its property child rows collected as a
 * string map from column 1 to column 4.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;
import java.util.Map;

public class SliderStyle implements Serializable {

    @MapColumn(4)
    public Integer id;

    @MapRow(value = NodeType.PROPERTY,
            keyColumn = 1,
            valueColumn = 4)
    public Map<String, String> properties;
}
