/*
 * Enum of fixed issue-type mappings, each pairing a string id with a label key and an icon path;
 * getByID finds a mapping by its id.
 */
package com.soldara.raven.model.document.generator.issuetype;

import java.util.Arrays;
import java.util.Optional;

public enum IssueTypeMapping {
    // add more types as needed
    DEFECTS("-1", "raven-admin-config.issue-type-mapping.label.defect", "/images/icons/issuetypes/bug.svg"),
    COVERABLE("-2", "raven-admin-config.issue-type-mapping.label.requirement", "/images/icons/issuetypes/newfeature.svg");

    private String id;
    private String label;
    // Path of the icon image for this type
    private String iconPath;

    IssueTypeMapping(String id, String label, String iconPath) {
        this.id = id;
        this.label = label;
        this.iconPath = iconPath;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Scans the constants in declaration order and returns the first whose id equals the argument,
     * or empty if none matches. For example, getByID("-2") yields COVERABLE. A null argument
     * yields empty, because equals(null) is false.
     */
    public static Optional<IssueTypeMapping> getByID(String id) {
        return Arrays.asList(values()).stream()
                .filter(mapping -> mapping.getId().equals(id))
                .findFirst();
    }
}
