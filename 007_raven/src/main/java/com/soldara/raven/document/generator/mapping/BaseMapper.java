/*
 * Holds the issue and the mapping service that mapper subclasses share; both are set once in the
 * constructor and read directly as protected fields.
 */
package com.soldara.raven.document.generator.mapping;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

public class BaseMapper {

    protected final Issue issue;

    protected final MappingManagerService mappingManagerService;

    public BaseMapper(Issue issue, MappingManagerService mappingManagerService) {
        this.issue = issue;
        this.mappingManagerService = mappingManagerService;
    }
}
