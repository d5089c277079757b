package com.soldara.raven.service.testdefinition;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Optional;

/**
 * Generic definitions of test versions.
 */
@RavenComponent
public interface GenericDefinitionManager {
    /**
     * GenericDefinitionServiceImpl reports an empty result as a server error.
     */
    Optional<GenericDefinitionBean> saveDefinition(Issue issue, String value, Integer versionId);

    Optional<GenericDefinitionBean> findDefinition(Issue issue, Integer versionId);

    /**
     * GenericDefinitionServiceImpl calls this after its enterprise, test type and edit permission
     * checks.
     */
    OperationResult<String> copyDefinition(Issue fromIssue, int fromVersion, int toVersion);

    List<TestVersion> findVersions(long projectId, String path);

    List<TestVersion> findTestVersions(long projectId, String path);

    List<TestVersion> findVersionsByValue(String path);
}
