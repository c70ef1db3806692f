/*
 * One comparison of a variable against a value, built by Logic from each CONDITION record.
 */
package com.lanrolor.models.csv;

import com.lanrolor.models.enums.OperatorType;

public class Condition {
    public String variable;
    public OperatorType operator;
    public String value;
}
