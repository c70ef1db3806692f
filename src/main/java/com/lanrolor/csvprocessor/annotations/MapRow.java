package com.lanrolor.csvprocessor.annotations;

import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to map rows to models.
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MapRow {
    /**
     * Filters the matching rows must satisfy.
     */
    ColumnFilter[] filter() default {};

    /**
     * The node types to operate on.
     */
    NodeType[] value();

    /**
     * The column of the matching row to be used as the key.
     */
    int keyColumn() default -1;

    /**
     * The column of the matching row to be used as the value.
     */
    int valueColumn() default -1;

    /**
     * Recursively select rows.
     */
    boolean recursive() default false;
}
