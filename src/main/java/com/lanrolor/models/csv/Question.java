/*
 * Survey question with inherited name and settings, text from column 2 and type from column 3.
 * Child rows fill its ask, skip and lookup-filter logic and its answers, grid columns and rows,
 * dropdowns, cards, lookup columns, areas, and pre-load and post-answer actions. It links back to
 * its block. As a Mappable it also receives records through mapRecord, which gathers variable
 * names.
 */
package com.lanrolor.models.csv;

import com.univocity.parsers.common.record.Record;
import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.Mappable;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.QuestionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Question extends ElementWithSettings implements Mappable, Serializable{

    public static final String TAG = "Question";

    @MapColumn(2)
    public String text;

    @MapColumn(3)
    public QuestionType type;


    @MapRow(NodeType.ASKLOGIC)
    public Logic askLogic;
    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;

    @MapRow(NodeType.ANSWER)
    public List<Answer> answers;

    @MapRow(NodeType.COLUMN)
    public List<Column> columns;

    @MapRow(NodeType.ROW)
    public List<Row> rows;

    @MapRow(NodeType.DROPDOWN)
    public List<Dropdown> dropdowns;

    @MapRow(NodeType.CARD)
    public List<Card> cards;

    @MapRow(NodeType.LOOKUP_FILTER)
    public Logic lookupFilter;

    @MapRow(NodeType.LOOKUP_COLUMN)
    public List<LookupColumn> lookupColumns;


    @MapRow(NodeType.PAGEBREAK)
    public boolean isPageBreak;

    @MapRow(NodeType.AREA)
    public List<Area> areas;

    @MapRow(NodeType.PRELOADACTION)
    public List<Action> preloadActions;
    @MapRow(NodeType.POSTANSWERACTION)
    public List<Action> postanswerActions;

    /**
     * Transient back-link, so serializing a question does not carry its block.
     */
    @MapParent
    public transient Block block;

    public List<String> variableNames;

    @Override
    public String toString(){
        // Calls type.toString(), so type must be set before this is used.
        return name + "{" + type.toString() + "}";
    }

    @Override
    public void mapRecord(Record record, int currentRow) {
        // Only VARIABLES records are handled. Column 1 is a comma-separated list, so "Q1,Q2" adds
        // Q1 and Q2 as written, without trimming. The list is created on first use and stays null
        // when no such record arrives; a record with an empty column 1 adds nothing.
        if(record.getString(0).equals("VARIABLES")){
            if(record.getString(1)!=null) {
                if(variableNames==null){
                    variableNames = new ArrayList<>();
                }
                variableNames.addAll(Arrays.asList(record.getString(1).split(",")));
            }
        }
    }
}
