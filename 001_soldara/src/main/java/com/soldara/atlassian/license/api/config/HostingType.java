package com.soldara.atlassian.license.api.config;

/**
 * Kinds of installation a licence is issued for, with the text a licence names them by.
 */
public enum HostingType {
    SERVER("Server"),
    DATA_CENTER("Data Center"),
    NOT_APPLICABLE("N/A");

    /**
     * getType, not name(), gives the licence text: NOT_APPLICABLE reads "N/A".
     */
    private final String type;

    HostingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
