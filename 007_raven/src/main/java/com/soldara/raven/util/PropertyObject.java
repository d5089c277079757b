/*
 * Fixed set of stored property kinds, each carrying a numeric id; callers get either the id or the
 * constant's name to refer to one entry.
 */
package com.soldara.raven.util;

/**
 * Enumerates the stored properties and their ids.
 *
 */
public enum PropertyObject {
    FILE_SAVE(10010L),
    PROJECTS_SELECTED(10011L),
    ROLES_SELECTED(10013L),
    OUTPUT_FORMAT_TYPES_SELECTED(10014L),
    ISSUE_TYPES_SELECTED(10015L),
    TEMPLATES_ISSUE_TYPES_SELECTED(10016L),
    JIRA_XPORTER_LICENSE_KEY(10017L),
    ENABLE_ALL_CONDITIONS_SELECTED(10018L),
    GROUPS_SELECTED(10019L),
    BULK_EXPORT_BREAK_PAGES(10020L),
    OUTPUT_FORMAT_DEFAULT(10021L),
    ENABLE_ALL_PROJECTS_AND_USERS(10022L);
    
    private Long id;

    private PropertyObject(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the constant name itself, so renaming a constant changes the value any caller sees
     * here.
     */
    public String getName() {
        return name();
    }
}
