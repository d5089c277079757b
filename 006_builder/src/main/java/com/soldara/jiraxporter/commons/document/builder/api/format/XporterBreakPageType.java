package com.soldara.jiraxporter.commons.document.builder.api.format;

/**
 * When a page break is put between the issues of an exported document.
 */
public enum XporterBreakPageType {
    /**
     * Never must stay: get falls back to it.
     */
    Never, Issues, IssueTypes, Projects, Components;

    /**
     * The type with the given name, ignoring case; Never when the name is empty or unknown.
     */
    public static XporterBreakPageType get(String name) {
        if (name != null) {
            for (XporterBreakPageType type : values()) {
                // The name is trimmed first, so " issues " gives Issues; any case matches.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return Never;
    }
}
