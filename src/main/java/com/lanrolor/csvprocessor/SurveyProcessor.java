/*
 * A tree processor whose root node wraps a fresh Survey; SurveyFactory reads the survey field
 * after parsing to get the built model.
 */
package com.lanrolor.csvprocessor;

import com.lanrolor.csvprocessor.treeprocessor.AbstractTreeProcessor;
import com.lanrolor.csvprocessor.treeprocessor.Node;
import com.lanrolor.csvprocessor.treeprocessor.TreeContext;
import com.lanrolor.models.csv.Survey;

public class SurveyProcessor extends AbstractTreeProcessor {

    public Survey survey;

    public SurveyProcessor() {
        super();
    }

    @Override
    public Node createRootNode(TreeContext treeContext) {
        survey = new Survey();
        return new Node(survey, treeContext);
    }
}
