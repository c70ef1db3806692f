/*
 * Grid column model. Column 3 gives its type, and child rows supply its answer options and skip
 * logic. Name and settings are inherited.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.ColumnType;

import java.io.Serializable;
import java.util.List;

public class Column extends ElementWithSettings implements Serializable {

    @MapColumn(3)
    public ColumnType type;

    @MapRow(NodeType.ANSWER)
    public List<Answer> answers;

    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;
}
