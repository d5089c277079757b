/*
 * Lists the contexts a template can be run from, each with a numeric id, a message key, a display
 * name and the execution context passed to the document engine. Lookups go by id, and the full set
 * can be copied out as a list.
 */
package com.soldara.raven.util.document.generator;

import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/***
 * TemplateScope holds all types of Template Scopes supported by RAVEN.
 */
public enum TemplateScope {
    /**
     * Ids are not consecutive (2, 4, 9, 10, 12, 13), so no scope can be found by array position;
     * getScopeById compares ids instead.
     */
    ISSUE_NAVIGATOR(2L, "raven.docgen.template.scopes.type.issue.navigator", "ISSUE_NAVIGATOR", XporterExecutionContext.MULTI_ISSUE),
    ISSUE_DETAIL(4L, "raven.docgen.template.scopes.type.issue.details", "ISSUE_DETAIL", XporterExecutionContext.SINGLE_ISSUE),
    AGILE_BOARDS(9L, "raven.docgen.template.scopes.type.agile.boards", "AGILE_BOARDS", XporterExecutionContext.MULTI_ISSUE),
    /**
     * AGILE_RELEASES is the only scope with its own execution context; ISSUE_DETAIL uses
     * SINGLE_ISSUE and the rest MULTI_ISSUE.
     */
    AGILE_RELEASES(10L, "raven.docgen.template.scopes.type.agile.releases", "AGILE_RELEASES", XporterExecutionContext.AGILE_RELEASES),
    TEST_REPOSITORY(12L, "raven.docgen.template.scopes.type.test.repository.board", "TEST_REPOSITORY_BOARD", XporterExecutionContext.MULTI_ISSUE),
    TEST_PLAN(13L, "raven.docgen.template.scopes.type.test.plan.board", "TEST_PLAN_BOARD", XporterExecutionContext.MULTI_ISSUE);

    private long id;
    private String key;
    private String name;
    private XporterExecutionContext executionContext;

    TemplateScope(long id, String key, String name, XporterExecutionContext executionContext) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.executionContext = executionContext;
    }

    /**
     * An id matching no scope, such as 3, gives an empty Optional.
     */
    public static Optional<TemplateScope> getScopeById(long scopeId) {
        return Stream.of(values())
                .filter(templateScope -> templateScope.getId() == scopeId)
                .findFirst();
    }

    /**
     * Returns a new ArrayList, so callers may change it without affecting the enum.
     */
    public static List<TemplateScope> getAllTemplateScopes() {
        return new ArrayList<>(Arrays.asList(values()));
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public XporterExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Returns the display name rather than the constant name, so TEST_REPOSITORY prints as
     * "TEST_REPOSITORY_BOARD" and TEST_PLAN as "TEST_PLAN_BOARD".
     */
    @Override
    public String toString() {
        return name;
    }
}
