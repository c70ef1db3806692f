/*
 * Ways to order items: none, permutation, rotation, reversal, synchronized, or sorted by code or
 * label.
 */
package com.lanrolor.models.enums;

public enum RandomizationPattern {
    None,
	Permutation,
	Rotation,
	ReverseOrder,
	Synchronized,
	SortByCode,
	SortByLabel
}
