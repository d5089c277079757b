package com.soldara.raven.service.testdefinition;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Test types of test versions, and the definition kind behind each test type option.
 */
@RavenComponent
public interface TestTypeManager {
    void setTestType(Issue issue, int versionId, Long testTypeOptionId);

    /**
     * The definition handling the kind of the test type option; empty for an unknown option.
     */
    Optional<TestTypeDefinition> findDefinition(Long testTypeOptionId);
}
