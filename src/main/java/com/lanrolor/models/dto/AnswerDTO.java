/*
 * Carries one answer: a variable name, a question type stored as a QuestionType ordinal, and
 * matrices of mentions, with checks on the type and on the mentions.
 */
package com.lanrolor.models.dto;

import com.lanrolor.models.enums.QuestionType;

public class AnswerDTO {
    public String variableName;
    public int questionType;
    public MatrixDTO[] matrices;

    public boolean isFileUploadAnswer() {
        return questionType == QuestionType.FileUpload.ordinal();
    }

    public boolean hasMentions() {
        // Returns true at the first mention whose value is neither null nor empty, and false when
        // no matrix holds one.
        for (MatrixDTO matrix : matrices)
            for (MentionDTO mention : matrix.mentions)
                if (mention.value != null && !mention.value.equals(""))
                    return true;
        return false;
    }
}
