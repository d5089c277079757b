package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.zephyrimport.constants.LabelDefaults;

import javax.annotation.Nonnull;

/**
 * Zephyr tables read by the import that have no entity here. The prefix is added on every read.
 */
public enum ZephyrTable {
    CUSTOM_FIELD("CUSTOM_FIELD"),
    CUSTOM_FIELD_OPTION("CUSTOM_FIELD_OPTION"),
    CUSTOM_FIELD_PROJECT("CUSTOM_FIELD_PROJECT"),
    CYCLE("CYCLE");

    private final String key;

    ZephyrTable(String key) {
        this.key = key;
    }

    @Nonnull
    public String getTableName() {
        // The key gets the Zephyr prefix, so CYCLE gives AO_7DEABF_CYCLE.
        return LabelDefaults.ZEPHYR_KEY_PREFIX.getValue() + key;
    }

    @Nonnull
    public String getKey() {
        // Gives the prefixed table name, not the bare key passed to the constructor.
        return getTableName();
    }
}
