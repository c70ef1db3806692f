package com.lanrolor.csvprocessor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation constrains the filter rules while parsing the csv.
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ColumnFilter {
    /**
     * The value the filter is based on.
     */
    String value();
    /**
     * The column of value the filter is based on.
     */
    int column();
}
