/*
 * Holds one respondent column: its variable, title and value.
 */
package com.lanrolor.models.dto;

public class ColumnDTO {
    public String value;
    public String title;
    public String variable;
}
