package com.soldara.raven.util.document.generator;

import java.util.Optional;
import java.util.stream.Stream;

/***
 * BreakTypes are special placeholders use for root context control (and the root context element for a set of placeholders, as long as for break
 * points). It controls how the inside contents of any formatted Document Generator shall behave.  BreakTypes are usually set up facing current
 * reporting needs and shall be closed whenever placeholders can be used anywhere inside a Document Generator.
 */
public enum BreakType {
    /**
     * Each constant carries a display name matched by getByName, a field mapping and an i18n key.
     */
    Components("Components", "Components", "raven.docgen.template.break.type.components"),
    Issues("Issues", "Key", "raven.docgen.template.break.type.issues"),
    Issue_Types("Issue Types", "IssueTypeName", "raven.docgen.template.break.type.issue.types"),
    Projects("Projects", "Project.Key", "raven.docgen.template.break.type.projects"),
    /**
     * Never has an empty mapping, so it names no field to break on.
     */
    Never("Never", "", "raven.docgen.template.break.type.never");

    private final String name;
    private final String mapping;
    private final String i18nKey;

    BreakType(String name, String mapping, String i18nKey) {
        this.name = name;
        this.mapping = mapping;
        this.i18nKey = i18nKey;
    }

    /**
     * Matching is exact and case-sensitive on the display name, not the constant name, so "Issue
     * Types" finds Issue_Types but "issue types" finds nothing. A null or unknown name yields an
     * empty Optional.
     */
    public static Optional<BreakType> getByName(String name) {
        return Stream.of(values())
                .filter(breakType -> breakType.getName().equals(name))
                .findFirst();
    }

    public String getName() {
        return name;
    }

    public String getMapping() {
        return mapping;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
