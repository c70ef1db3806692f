/*
 * Three settings for when save-and-continue is allowed: always, when not completed, or never.
 */
package com.lanrolor.models.enums;

public enum AllowSaveAndContinue {
	Always,
	NotCompleted,
	Never
}
