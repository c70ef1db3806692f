/*
 * Pairs a respondent id with that respondent's answers.
 */
package com.lanrolor.models.dto;

public class RespondentAnswersDTO {
    public int respondentId;
    public AnswerDTO[] answers;
}
