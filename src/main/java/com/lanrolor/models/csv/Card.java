/*
 * Card element with the inherited name and settings plus optional skip logic mapped from a child
 * row.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;

public class Card extends ElementWithSettings implements Serializable {
    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;
}
