/*
 * Looks at each precondition result row of the backup and may have the entity tracker record its
 * test run. Rows lacking any of ID, key, rank, test run ID or type are logged and skipped. The
 * run's test execution and test issue IDs come from the current overview by test run ID, so the
 * overview must already hold them for anything to be tracked. getProjectsWithIssues from the base
 * class filters the three project keys, and the run is tracked only when the execution's project
 * is among those returned.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class PreCondResultPreImport extends AbstractProjectPreImport {

    private static final Logger logger = LoggerFactory.getLogger(PreCondResultPreImport.class);

    public PreCondResultPreImport(ProjectManager projectManager, IssueManager issueManager) {
        super(PreCondResult.class, projectManager, issueManager);
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> partitionEntry) {
        // Any column that safeCast cannot yield becomes null, and the row is skipped below.
        Long id = ClassUtil.safeCast(partitionEntry.get("ID"), Long.class).orElse(null);
        String key = ClassUtil.safeCast(partitionEntry.get("KEY"), String.class).orElse(null);
        Long rank = ClassUtil.safeCast(partitionEntry.get("RANK"), Long.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(partitionEntry.get("TEST_RUN_ID"), Long.class).orElse(null);
        String type = ClassUtil.safeCast(partitionEntry.get("TYPE"), String.class).orElse(null);

        if (id == null || rank == null || testRunId == null || type == null || key == null) {
            logger.warn("Incorrect entry, skipping pre-import: {}, {}, {}, {}, {}, {} ", id, key, key, rank, testRunId, type);
            return;
        }

        // For key PRJ-12 this gives PRJ. The precondition's project comes from its issue key; the
        // other two projects come from issue IDs.
        String preCondProjectKey = IssueKey.from(key).getProjectKey();

        Optional<String> projectTestExecKey = OverviewHandler.getCurrentOverview().getTestExecutionIssueId(testRunId)
                .flatMap(this::getProjectKeyForIssueId);

        Optional<String> projectTestIssueInTestRunKey = OverviewHandler.getCurrentOverview().getTestIssueId(testRunId)
                .flatMap(this::getProjectKeyForIssueId);

        // All three project keys must be known; if the execution or the test cannot be resolved,
        // the run stays untracked.
        if (preCondProjectKey != null && projectTestExecKey.isPresent() && projectTestIssueInTestRunKey.isPresent()) {
            String[] projectKeys = {
                    preCondProjectKey,
                    projectTestExecKey.get(),
                    projectTestIssueInTestRunKey.get()
            };

            // For example, with keys PRJ, EXE and TST, the run is tracked if EXE is returned and
            // not tracked if only PRJ is.
            getProjectsWithIssues(projectKeys)
                    .stream()
                    .filter(projectKey -> StringUtils.equals(projectKey, projectTestExecKey.get()))
                    .findFirst()
                    .ifPresent(projectKey -> getEntityTracker().trackTestRun(testRunId));
        }
    }
}
