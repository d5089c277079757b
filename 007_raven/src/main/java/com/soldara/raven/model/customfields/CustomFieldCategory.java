package com.soldara.raven.model.customfields;

/**
 * How a field type keeps its values: a single data value, options, or a native step column.
 */
public enum CustomFieldCategory {
    DATA,
    OPTION,
    NATIVE
}
