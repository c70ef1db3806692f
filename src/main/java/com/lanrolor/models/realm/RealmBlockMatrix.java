package com.lanrolor.models.realm;

import io.realm.RealmObject;

/**
 * The matrix index reached in one block of a paused interview; it has no primary key.
 */
public class RealmBlockMatrix extends RealmObject {

    /**
     * With no primary key, two entries for the same block can be stored.
     */
    private String blockName;
    private int matrix;

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public int getMatrix() {
        return matrix;
    }

    public void setMatrix(int matrix) {
        this.matrix = matrix;
    }
}
