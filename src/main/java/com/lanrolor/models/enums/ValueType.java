/*
 * Value sources: a Variable or a Formula.
 */
package com.lanrolor.models.enums;

public enum ValueType {
	Variable, Formula
}
