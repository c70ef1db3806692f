/*
 * Groups the mentions given for one matrix index.
 */
package com.lanrolor.models.dto;

public class MatrixDTO {
    public long index;
    public MentionDTO[] mentions;

    public MatrixDTO() {
    }

    public MatrixDTO(long index) {
        this.index = index;
    }
}
