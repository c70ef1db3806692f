/*
 * Row kinds: Variable, Text or Title.
 */
package com.lanrolor.models.enums;

public enum RowType {
	Variable,
	Text,
	Title
}
