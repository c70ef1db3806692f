/*
 * Ways to combine conditions: And, Or, Custom or Advanced.
 */
package com.lanrolor.models.enums;

public enum ConditionType {
	And,
	Or,
	Custom,
	Advanced
}
