package com.soldara.raven.service.testdefinition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.OperationResult;

/**
 * The definition of a test type, stored per test version.
 */
@RavenComponent
public interface TestTypeDefinition {
    /**
     * The implementations here pass fromProjectId on as an issue id and into the dataset keys of
     * both versions.
     */
    OperationResult<String> copyDefinition(long fromProjectId, int fromVersionId, int toVersionId);

    void restoreDefinition(Issue issue, int versionId, Option valueCustomField);

    void deleteDefinition(Issue issue, int versionId);

    void persistCustomFieldValue(Issue issue, int versionId);
}
