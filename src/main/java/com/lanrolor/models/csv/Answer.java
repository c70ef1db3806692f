/*
 * Answer option with label text from column 2 and value from column 4, plus optional display and
 * skip logic mapped from child rows; name and settings are inherited.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;

public class Answer extends ElementWithSettings implements Serializable {
    @MapColumn(2)
    public String text;
    @MapColumn(4)
    public String value;

    @MapRow(NodeType.DISPLAYLOGIC)
    public Logic displayLogic;
    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;
}
