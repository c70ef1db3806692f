/*
 * Serializable answer for one variable, made of matrices keyed by index, each holding mentions
 * keyed by index, plus a comma-joined rendering of its mentions.
 */
package com.lanrolor.models.viewmodels;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class AnswerVM implements Serializable {
    private static final long serialVersionUID = -147259771872226982L;

    public String variableName;
    public Map<Long, MatrixVM> matrices = new TreeMap<>();

    public AnswerVM(String variableName) {
        this.variableName = variableName;
    }

    public String toMentionString() {
        String value = "";
        if (matrices.size() <= 0) return "";
        // TreeMap iterates keys in ascending order, so this picks the lowest-index matrix, and its
        // mention values join by ascending mention index, e.g. "3,5".
        Long matrixIdx = matrices.keySet().iterator().next();
        for (MentionVM mention : matrices.get(matrixIdx).mentions.values()) {
            value += (value.length() > 0 ? "," : "") + mention.value;
        }
        return value;
    }
}
