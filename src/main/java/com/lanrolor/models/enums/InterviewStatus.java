/*
 * Interview lifecycle states: none, started, paused, ended and closed.
 */
package com.lanrolor.models.enums;

public enum InterviewStatus {
	Ended,
	None,
	Paused,
	Started,
	Closed
}
