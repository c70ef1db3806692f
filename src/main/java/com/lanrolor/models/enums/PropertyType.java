/*
 * Named property kinds, covering flow fields like ExitUrl and Block, formula fields, and email
 * fields From, To, Subject and Body.
 */
package com.lanrolor.models.enums;

public enum PropertyType {
	Status,
	ExitUrl,
	Relative,
	Question,
	AutoClean,
	CalculatedVariableName,
	Variable,
	ValueType,
	Value,
	Block,
	MatrixIndex,
	Mode,
	InclusionFormula,
	ScoreFormula,
	Priority,
	AffectedRow,
	Mention,
	SelectionCount,
	From,
	To,
	ReplyTo,
	Subject,
	Body
}
