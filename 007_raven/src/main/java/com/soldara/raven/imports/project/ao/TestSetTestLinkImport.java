/*
 * Imports links from test sets to tests by extending AbstractIssueLinkImport with the parts
 * specific to this link: the issue type check, the error text and the label for the result count.
 * It passes the link repository and managers to the parent.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.TestSetTestLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestSetTestLink.class)
@RavenComponent
public class TestSetTestLinkImport extends AbstractIssueLinkImport {

    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;

    private static final Logger LOG = LoggerFactory.getLogger(TestSetTestLinkImport.class);

    public TestSetTestLinkImport(IssueLinkRepository repository, RavenIssueLinkManager manager, IssueManager issueManager,
                                 I18nHelper i18nHelper, RavenIssueTypeService issueTypeService) {
        super(TestSetTestLink.class, repository, manager, issueManager);
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Accepts the link only when the source is a test set and the target is a test; a reversed
     * pair fails and is logged with both keys.
     */
    @Override
    boolean isValidLinkType(@Nonnull Issue sourceIssue, @Nonnull Issue targetIssue) {
        boolean valid = issueTypeService.isTestSet(sourceIssue) && issueTypeService.isTest(targetIssue);

        if (!valid) {
            LOG.error("Issue Types not valid between {} and {}. Skipping link import", sourceIssue.getKey(),
                    targetIssue.getKey());
        }

        return valid;
    }

    /**
     * Adds a translated error message to importResults.
     */
    @Override
    protected void addImportError() {
        this.importResults.addError(i18nHelper.getText("raven-import-testset-test-issue-link-error"));
    }

    /**
     * Reports the parent's link count under the test set label.
     */
    @Override
    void addImportResult(ProjectImportResults results, AtomicLong count) {
        results.addResult(count.get(), i18nHelper.getText("raven-import-results-test-sets"));
    }
}
