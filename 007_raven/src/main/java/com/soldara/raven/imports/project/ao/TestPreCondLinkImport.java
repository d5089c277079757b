/*
 * Fills in the AbstractIssueLinkImport hooks for links from a test to a pre-condition, and
 * replaces link creation so that each link is tied to a test version. createLink reads
 * TEST_VERSION_ID from the row and translates it to the new test version id that TestVersionImport
 * stored earlier. Only then does it ask RavenIssueLinkManager to create the link.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports link between tests and pre-conditions
 */
@RavenTargetClass(targetClass = TestPreCondLink.class)
@RavenComponent
public class TestPreCondLinkImport extends AbstractIssueLinkImport {

    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    /**
     * The same manager handed to the superclass, also kept here because createLink needs
     * createTestPreCondLink.
     */
    private final RavenIssueLinkManager issueLinkManager;

    private static final Logger log = LoggerFactory.getLogger(TestPreCondLinkImport.class);

    public TestPreCondLinkImport(IssueLinkRepository issueLinkRepository,
                                 RavenIssueLinkManager issueLinkManager,
                                 IssueManager issueManager,
                                 I18nHelper i18nHelper,
                                 RavenIssueTypeService issueTypeService) {
        super(TestPreCondLink.class, issueLinkRepository, issueLinkManager, issueManager);
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
    }

    @Override
    boolean validateIssueTypes(@Nonnull Issue sourceIssue, @Nonnull Issue targetIssue) {
        final boolean valid = issueTypeService.isTest(sourceIssue) && issueTypeService.isPreCondition(targetIssue);
        if(!valid){
            log.error("Issue Types not valid between {} and {}. Skipping link import", sourceIssue.getKey(), targetIssue.getKey());
        }
        return valid;
    }

    @Override
    protected void reportLinkError() {
        importResults.addError(i18nHelper.getText("raven-import-test-precond-issue-link-error"));
    }

    @Override
    void addResults(ProjectImportResults results, AtomicLong count) {
        results.addResult(count.get(), i18nHelper.getText("raven-import-results-pre-condition-links"));
    }

    @Override
    public RavenIssueLink createLink(Issue issue, Issue linked, RavenIssueLinkType type, Map<String, Object> entityValues) {
        final Long testVersionId = ClassUtil.safeCast(entityValues.get("TEST_VERSION_ID"), Long.class).orElse(null);

        if (testVersionId == null) {
            log.error("Test version (old version id = {}) for link with source {} and target {}", testVersionId, issue.getId(), linked.getId());
            return null;
        }

        // For example, TEST_VERSION_ID 81 only yields a link if TestVersionImport stored a new id
        // for 81 before this row is handled; otherwise the result is empty and null is returned.
        Optional<Integer> mappedTestVersionId = findNewTestVersionId(testVersionId);

        return mappedTestVersionId.map(newId -> issueLinkManager.createTestPreCondLink(issue, newId, linked)).orElse(null);
    }

    /**
     * Narrows the mapped Long to int with intValue, since createTestPreCondLink is given the new
     * version id as an Integer; for example 42L becomes 42.
     */
    private Optional<Integer> findNewTestVersionId(long testVersionId) {
        return findMappedId(TestVersionImport.NEW_TEST_VERSION_KEY, testVersionId).map(Long::intValue);
    }
}
