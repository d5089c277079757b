/*
 * Fills in the type check, the error text and the result label that AbstractIssueLinkImport leaves
 * to its subclasses, for links whose source is a test plan and whose target is a test. Row
 * handling, counting and link creation are inherited.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Imports links between test plans and tests */
@RavenTargetClass(targetClass = TestPlanTestLink.class)
@RavenComponent
public class TestPlanTestLinkImport extends AbstractIssueLinkImport {

    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private static final Logger log = LoggerFactory.getLogger(TestPlanTestLinkImport.class);

    public TestPlanTestLinkImport(IssueLinkRepository issueLinkRepository,
                                  RavenIssueLinkManager issueLinkManager,
                                  IssueManager issueManager,
                                  I18nHelper i18nHelper,
                                  RavenIssueTypeService issueTypeService) {
        super(TestPlanTestLink.class, issueLinkRepository, issueLinkManager, issueManager);
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Direction matters: a test plan to test pair passes, while the same two issues swapped fail,
     * are logged with both keys, and the link is skipped.
     */
    @Override
    boolean validateIssueTypes(@Nonnull Issue sourceIssue, @Nonnull Issue targetIssue) {
        boolean valid = issueTypeService.isTestPlan(sourceIssue) && issueTypeService.isTest(targetIssue);

        if (!valid) {
            log.error("Issue Types not valid between {} and {}. Skipping link import.", sourceIssue.getKey(), targetIssue.getKey());
        }
        return valid;
    }

    @Override
    protected void reportLinkError() {
        importResults.addError(i18nHelper.getText("raven-import-testplan-test-issue-link-error"));
    }

    @Override
    void addResults(ProjectImportResults results, AtomicLong count) {
        results.addResult(count.get(), i18nHelper.getText("raven-import-results-test-plans"));
    }
}
