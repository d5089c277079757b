package com.soldara.raven.zephyrimport.constants;

/**
 * Fixed names used while importing from Zephyr: the prefix of Zephyr's tables and the names given
 * to executions without a version or a cycle.
 */
public enum LabelDefaults {
    /**
     * ZephyrTable puts this before each of its keys to make a table name.
     */
    ZEPHYR_KEY_PREFIX("AO_7DEABF_"),
    UNSCHEDULED("unscheduled"),
    AD_HOC("ad hoc");

    private final String value;

    LabelDefaults(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Same string as getValue().
     */
    public String getLabel() {
        return value;
    }
}
