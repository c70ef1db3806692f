/*
 * Column kinds, from radio buttons and text to star ratings and sliders.
 */
package com.lanrolor.models.enums;

public enum ColumnType {
	RadioButton,
	Text,
	CheckBox,
	DropDownList,
	NumericAnswer,
	ImageSelector,
	StarRating,
	Slider
}
