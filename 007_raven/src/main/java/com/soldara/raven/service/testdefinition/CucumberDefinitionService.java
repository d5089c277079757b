package com.soldara.raven.service.testdefinition;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.util.OperationResult;

/**
 * Cucumber test definitions of issues.
 */
@RavenComponent
public interface CucumberDefinitionService {
    ServiceResultBean<CucumberDefinitionBean> createDefinition(long issueId, String value, Integer versionId);

    void syncAutomatedDefinition(Issue issue, Integer versionId);

    ServiceResultBean<CucumberDefinitionBean> findDefinition(long issueId, Integer versionId);

    /**
     * CucumberDefinitionHelper passes its fromProjectId here as the issue id and stops the copy
     * when this fails.
     */
    OperationResult<String> copyDefinition(long issueId, int fromVersionId, int toVersionId);
}
