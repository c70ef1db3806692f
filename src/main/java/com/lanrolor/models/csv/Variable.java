/*
 * Per-variable settings entry: the name comes from column 1 and the hide logic from a
 * variable-logic child row; Row holds a list of these.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;

public class Variable implements Serializable {

    @MapColumn(1)
    public String name;

    @MapRow(NodeType.VARIABLELOGIC)
    public Logic hideLogic;


}
