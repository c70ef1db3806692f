/*
 * Comparison operators covering equality, ordering, containment, emptiness and set membership.
 */
package com.lanrolor.models.enums;

public enum OperatorType {
	Equals,
	DifferentThan,
	LessThan,
	MoreThan,
	LessThanOrEqual,
	MoreThanOrEqual,
	Contains,
	DoesNotContain,
	Empty,
	NotEmpty,
	In,
	NotIn
	}
