package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils;

/**
 * The direction in which an iteration zone of a sheet repeats.
 */
public enum IterationMode {
    VERTICAL, HORIZONTAL;

    /**
     * The mode of the given "mode" attribute value, ignoring case; VERTICAL when missing or unknown.
     */
    public static IterationMode getEnum(String value) {
        if (value != null) {
            for (IterationMode mode : values()) {
                // Trimming lets " horizontal " match HORIZONTAL.
                if (mode.name().equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
        }
        // Null, empty and unknown values all fall back to VERTICAL.
        return VERTICAL;
    }
}
