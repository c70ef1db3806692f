/*
 * Root of the model tree: the questionnaire and blocks come from child rows. The questions list is
 * mapped recursively and is transient, so Java serialization leaves it out. Localization, id and
 * themes carry no mapping annotation.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.surveyengine.localisation.Localization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Survey implements Serializable {
    @MapRow(NodeType.QUESTIONNAIRE)
    public Questionnaire questionnaire;

    @MapRow(NodeType.BLOCK)
    public List<Block> blocks = new ArrayList<>();

    @MapRow(value = NodeType.QUESTION, recursive = true)
    public transient List<Question> questions = new ArrayList<>();

    // locale
    public Localization localization;

    public long id;
    public Map<String, Theme> themes;

    /**
     * Collects names of blocks whose useDefaultTheme is false, in block order; a block with
     * UseDefaultTheme set to False is listed.
     */
    public List<String> getCustomThemeBlockNames() {
        List<String> blockNames = new ArrayList<>();

        for (Block block : blocks) {
            if (!block.useDefaultTheme()) {
                blockNames.add(block.name);
            }
        }
        return blockNames;
    }

}
