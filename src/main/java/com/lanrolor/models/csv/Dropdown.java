/*
 * Dropdown holding answers either directly or grouped under coded AnswerParent entries, each list
 * mapped from its own kind of child row.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;
import java.util.List;

public class Dropdown extends ElementWithSettings implements Serializable {

    @MapRow(NodeType.ANSWER_PARENT)
    public List<AnswerParent> answerParents;

    @MapRow(NodeType.ANSWER)
    public List<Answer> answers;
}
