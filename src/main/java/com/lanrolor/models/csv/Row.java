/*
 * Grid row model: type from column 3, with skip logic, open-end display logic and per-variable
 * settings from child rows. mapRecord separately gathers the row's variable names.
 */
package com.lanrolor.models.csv;

import com.univocity.parsers.common.record.Record;
import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.Mappable;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.RowType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Row extends ElementWithSettings implements Mappable, Serializable {

    @MapColumn(3)
    public RowType type;


    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;
    @MapRow(NodeType.OPENENDDISPLAYIF)
    public Logic openEndDisplayIf;

    @MapRow(NodeType.VARIABLE)
    public List<Variable> variableSettings;

    /**
     * Filled by mapRecord rather than by an annotation; it starts empty, so readers never see null
     * here.
     */
    public List<String> variables = new ArrayList<>();

    @Override
    public void mapRecord(Record record, int currentRow) {
        // Column 1 of a VARIABLES record is split on commas and each name upper-cased, so "q1,q2"
        // adds Q1 and Q2. Question keeps names as written instead.
        if (record.getString(0).equals("VARIABLES")) {
            if (record.getString(1) != null) {
                for (String variable : Arrays.asList(record.getString(1).split(","))) {
                    variables.add(variable.toUpperCase());
                }
            }
        }
    }
}
