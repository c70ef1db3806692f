/*
 * Groups answer rows under a code read from column 4; Dropdown holds a list of these beside its
 * plain answers.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.util.List;

public class AnswerParent {
    @MapColumn(4)
    public String code;

    @MapRow(NodeType.ANSWER)
    public List<Answer> answers;
}
