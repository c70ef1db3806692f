/*
 * Holds one mention within an answer: its index, its value and its openEnd text.
 */
package com.lanrolor.models.dto;

public class MentionDTO {
    public int index;
    public String value;
    public String openEnd;

    public MentionDTO() {
    }

    public MentionDTO(int index, String value, String openEnd) {
        this.index = index;
        this.value = value;
        this.openEnd = openEnd;
    }
}
