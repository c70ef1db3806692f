/*
 * Two reasons a respondent is deleted: the respondent or the survey is unavailable.
 */
package com.lanrolor.models.enums;

public enum RespondentDeletionReason {
	RespondentNotAvailable,
	SurveyNotAvailable
}
