/*
 * Holds, for one variable, the labels of each choice code, and flattens them into nested maps.
 */
package com.lanrolor.models.dto;

import java.util.HashMap;
import java.util.Map;

public class RespondentColumnsDetailsDTO {
    public String variableName;
    public ChoiceLabelsDTO[] codesLabels;

    public Map<String, Map<String, String>> toHashMap() {
        // The result maps each code to a map from language to text. A repeated code or language
        // keeps the last entry.
        Map<String, Map<String, String>> result = new HashMap<>();
        for (ChoiceLabelsDTO codesLabel : codesLabels) {
            Map<String, String> labelsMap = new HashMap<>();
            for (LabelDTO label : codesLabel.labels)
                labelsMap.put(label.Language, label.Text);
            result.put(codesLabel.code, labelsMap);
        }
        return result;
    }
}
