/*
 * Survey block whose ask and skip logic, questions and randomizations come from child rows, with a
 * back-link to its survey. useDefaultTheme decides theming from the UseDefaultTheme setting.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Block extends ElementWithSettings implements Serializable {

    public static final String TAG = "Block";

    @MapRow(NodeType.ASKLOGIC)
    public Logic askLogic;
    @MapRow(NodeType.SKIPLOGIC)
    public Logic skipLogic;

    @MapRow(NodeType.QUESTION)
    public List<Question> questions = new ArrayList<>();

    @MapRow(NodeType.RANDOMIZATION)
    public List<Randomization> randomizations = new ArrayList<>();

    @MapParent
    public transient Survey survey;

    /**
     * A missing setting means the default theme. A present one keeps the default only for the
     * exact text True, so "true" or "No" both select a custom theme.
     */
    public boolean useDefaultTheme() {
        return !hasSetting("UseDefaultTheme") || getSettingBoolean("UseDefaultTheme");
    }
}
