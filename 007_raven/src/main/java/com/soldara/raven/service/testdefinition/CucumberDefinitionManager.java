package com.soldara.raven.service.testdefinition;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.service.impl.export.ExportTarget;
import com.soldara.raven.util.OperationResult;
import java.util.Optional;

/**
 * Cucumber definitions (scenario type and text) of test versions.
 */
@RavenComponent
public interface CucumberDefinitionManager {
    Optional<CucumberDefinitionBean> findDefinition(Issue issue, String value, Integer testVersionId);

    void updateAutomatedTestType(Issue issue, Integer testVersionId);

    /**
     * Looks the definition up by entity id, where findDefinition takes the issue.
     */
    Optional<CucumberDefinitionBean> getDefinitionOrDefault(Long entityId, Integer testVersionId);

    Optional<String> getStepsText(ExportTarget exportTarget, TestRun run);

    Optional<CucumberDefinitionBean> findBeanForDatasetOwner(ExportTarget target, DatasetKey key);

    String renderDatasetTable(Dataset dataset);

    /**
     * Copies from oldVersionId to newVersionId of the same issue. A failure is reported through
     * the OperationResult.
     */
    OperationResult<String> copyDefinition(Issue issue, int oldVersionId, int newVersionId);

    int countExampleRowsOfIssue(Issue issue, int testVersionId);
}
