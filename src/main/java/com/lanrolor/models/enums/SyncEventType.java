/*
 * Kinds of data a sync event concerns, from answers and media to surveys.
 */
package com.lanrolor.models.enums;

public enum SyncEventType {
	Answer,
	Interview,
	Media,
	Message,
	Contact,
	Questionnaire,
	Quota,
	Respondent,
	Survey
}
