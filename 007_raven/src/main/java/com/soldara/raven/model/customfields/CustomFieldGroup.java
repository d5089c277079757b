package com.soldara.raven.model.customfields;

/**
 * The value kind of a field type: a data value, one option, several options, or a native column.
 */
public enum CustomFieldGroup {
    DATA,
    SINGLE,
    MULTI,
    NATIVE
}
