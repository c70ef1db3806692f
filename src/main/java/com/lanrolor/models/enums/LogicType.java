/*
 * Two logic modes, Simple and Advanced, as named constants.
 */
package com.lanrolor.models.enums;

public enum LogicType {
	Simple,
	Advanced
}
