/*
 * Model of one action within a question. Column 3 gives its type, and child rows of the selection,
 * selection-variable and execution-condition kinds fill its two lists and its condition logic. Its
 * properties come from the inherited map.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.ActionType;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class Action extends ElementWithProperties implements Serializable {
    private static final String TAG = "Action";

    private static final long baseSeed = System.currentTimeMillis();
    private static Random random = new Random(baseSeed);
    @MapColumn(3)
    public ActionType type;

    @MapRow(NodeType.SELECTION)
    public List<Selection> selections;
    @MapRow(NodeType.SELECTIONVARIABLE)
    public List<SelectionVariable> selectionVariables;
    @MapRow(NodeType.EXECUTIONCONDITION)
    public Logic condition;

    /**
     * Back-link to the owning question; transient, so Java serialization of an action leaves the
     * question out.
     */
    @MapParent
    public transient Question question;
}
