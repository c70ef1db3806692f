package com.lanrolor.csvprocessor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation tells which column of the csv to map to the annotated field.
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MapColumn {
    /**
     * The index of the column to map.
     */
    int value();
    /**
     * The value should equal to be converted into a true boolean value.
     */
    String trueString() default "True";
    /**
     * The value should equal to be converted into a false boolean value.
     */
    String falseString() default "";
}
