/*
 * Serializable matrix of one answer, identified by its index, with mentions kept in a TreeMap
 * ordered by mention index.
 */
package com.lanrolor.models.viewmodels;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class MatrixVM  implements Serializable {
    private static final long serialVersionUID = -6884746963926151539L;
    public long index;
    public Map<Integer, MentionVM> mentions = new TreeMap<>();

    public MatrixVM(long index) {
        this.index = index;
    }
}
