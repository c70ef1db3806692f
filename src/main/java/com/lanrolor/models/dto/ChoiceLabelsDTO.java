/*
 * Pairs one choice code with its labels in several languages.
 */
package com.lanrolor.models.dto;

public class ChoiceLabelsDTO {
    public String code;
    public LabelDTO[] labels;
}
