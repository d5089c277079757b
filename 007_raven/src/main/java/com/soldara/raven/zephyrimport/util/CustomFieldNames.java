package com.soldara.raven.zephyrimport.util;

/**
 * Texts put into the names of custom fields created by the Zephyr import.
 */
public enum CustomFieldNames {
    /**
     * The trailing space separates the prefix from the field name that follows it.
     */
    CUSTOM_FIELD_PREFIX("Zephyr ");

    private final String value;

    CustomFieldNames(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
