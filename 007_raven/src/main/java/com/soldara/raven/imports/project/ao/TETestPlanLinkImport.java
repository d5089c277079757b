/*
 * Specializes the shared issue-link import for links between test execution issues and test plan
 * issues. The base class drives the import; this class supplies three pieces: the type check on
 * each issue pair, the error added when a link fails, and the result line reporting how many links
 * were imported. Both texts come from i18nHelper.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TETestPlanLink.class)
@RavenComponent
public class TETestPlanLinkImport extends AbstractIssueLinkImport {
    private static final Logger LOG = LoggerFactory.getLogger(TETestPlanLinkImport.class);

    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;

    public TETestPlanLinkImport(IssueLinkRepository issueLinkRepository,
                                RavenIssueLinkManager issueLinkManager,
                                IssueManager issueManager,
                                I18nHelper i18nHelper,
                                RavenIssueTypeService issueTypeService) {
        super(TETestPlanLink.class, issueLinkRepository, issueLinkManager, issueManager);
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
    }

    /**
     * The order of the pair matters: the first issue must be an execution and the second a test
     * plan, so a swapped pair is rejected and logged.
     */
    @Override
    boolean isValidLinkPair(@Nonnull Issue teIssue, @Nonnull Issue tpIssue) {
        boolean valid = issueTypeService.isExecutionIssue(teIssue) && issueTypeService.isTestPlan(tpIssue);

        if (!valid) {
            LOG.error("Issue Types not valid between {} and {}. Skipping link import.", teIssue.getKey(), tpIssue.getKey());
        }
        return valid;
    }

    @Override
    protected void addLinkError() {
        // Adds one fixed, localized message to the shared import results, with no per-link detail.
        projectImportResults.addError(i18nHelper.getText("raven-import-testexec-testplan-issue-link-error"));
    }

    @Override
    void addLinkResult(ProjectImportResults importRes, AtomicLong linkCount) {
        // Reports the counter's value at the moment this is called.
        importRes.addResult(linkCount.get(), i18nHelper.getText("raven-import-results-test-plan-test-executions"));
    }
}
