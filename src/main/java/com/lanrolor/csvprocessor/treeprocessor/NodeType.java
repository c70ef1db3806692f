/*
 * Row types read from column 0; MapRow selects fields by these values. tryValueOf ignores case, so
 * "question" gives QUESTION, and it returns null for an unknown or null name.
 */
package com.lanrolor.csvprocessor.treeprocessor;

public enum NodeType {
	BLOCK,
	PAGEBREAK,
	QUESTION,
	ANSWER,
	SETTING,
	ROW,
	VARIABLES, 
	COLUMN, 
	CARD,
	ANSWER_PARENT,
	DROPDOWN,
	AREA,
	RANDOMIZATION,
	SHORTCUT,
	SLIDER_STYLE, 
	LOOKUP_COLUMN, 
	COMPILED_LOGIC,
	COMPILED_LOGIC_SQL, 
	LOOKUP_FILTER, 
	SKIPLOGIC, 
	DISPLAYLOGIC,
	CONDITION, 
	ASKLOGIC,
	OPENENDDISPLAYIF, 
	VARIABLE, 
	EXECUTIONCONDITION,
	VARIABLELOGIC,
	POSTANSWERACTION, 
	PRELOADACTION, 
	PROPERTY,
	SELECTION,
	SELECTIONVARIABLE,
	QUESTIONNAIRE,
	LANGUAGE, 
	PANELDATA,
	SURVEY_PROPERTY;

	public static NodeType tryValueOf(String name){
		for (NodeType type : NodeType.values()){
			if(type.name().equalsIgnoreCase(name)){
				return type;
			}
		}
		return null;
	}
}
