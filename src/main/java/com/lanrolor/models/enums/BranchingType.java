/*
 * Branching kinds, where isForward covers both forward kinds and isRelative covers only
 * ForwardRelative, so BackwardAbsolute and ForwardAbsolute both count as absolute.
 */
package com.lanrolor.models.enums;

public enum BranchingType {
	ForwardRelative,
	BackwardAbsolute,
	ForwardAbsolute;

	public boolean isForward() {
		return this == ForwardAbsolute || this == ForwardRelative;
	}

	public boolean isRelative() {
		return this == ForwardRelative;
	}
	public boolean isAbsolute() {
		return !isRelative();
	}
}
