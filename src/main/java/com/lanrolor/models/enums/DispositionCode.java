/*
 * Interview disposition codes, from Empty and Completed to OutOfQuota and Reset.
 */
package com.lanrolor.models.enums;

public enum DispositionCode {
	Empty,
	Completed,
	Dropped,
	ScreenedOut,
	Interrupted,
	OutOfQuota,
	Reset
}
