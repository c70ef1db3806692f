/*
 * Plain bundle of an interview's state: the respondent, the block-to-matrix map, the answers, the
 * quotas and the flags for the completion question, with no behavior.
 */
package com.lanrolor.models.viewmodels;

import com.lanrolor.models.dto.AnswerDTO;
import com.lanrolor.models.dto.RespondentDTO;

import java.util.Map;

public class InterviewStateVM {
    public RespondentDTO respondent;
    public Map<String, Integer> matrixByBlockName;
    public AnswerDTO[] answers;
    public QuotaVM[] quotas;
    public boolean hasCompletionQuestion;
    public boolean completionQuestionReached;
}
