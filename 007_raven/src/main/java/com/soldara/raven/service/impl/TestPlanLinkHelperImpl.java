/*
 * Resolves a mixed list of issues into Test issues for a test plan and records the resulting links
 * in the change log. Tests are taken as they are, test sets are expanded to their outward test
 * links, and any other issue is skipped with a message. The caller's messages list collects these
 * notes as a side channel. The deduplicated tests go to the link service, and a change-log entry
 * is written only when it returns links.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenChangeLogService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class TestPlanLinkHelperImpl implements TestPlanLinkHelper {

    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final RavenChangeLogService changeLogService;
    private final I18nHelper i18nHelper;

    public TestPlanLinkHelperImpl(RavenIssueTypeService issueTypeService,
                                  RavenIssueLinkManager issueLinkManager,
                                  RavenIssueLinkService issueLinkService,
                                  RavenChangeLogService changeLogService,
                                  I18nHelper i18nHelper){
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.changeLogService = changeLogService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public List<RavenIssueLink> linkTests(Issue testPlan, List<Issue> issuesToLink, List<String> messages) {
        // messages is only appended to, never cleared, so the caller sees notes for every skipped
        // input and every empty test set.
        List<Issue> tests = resolveTestsFromIssues(issuesToLink, messages);
        List<RavenIssueLink> createdLinks = issueLinkService.findLinksTo(testPlan, tests);
        // This step is skipped when no links come back, so no empty change-log entry is written.
        if(!createdLinks.isEmpty()){
            changeLogService.addLinkedIssues(createdLinks, testPlan, RavenIssueType.TEST);
        }
        return createdLinks;
    }

    private List<Issue> resolveTestsFromIssues(Collection<Issue> issuesToLink, List<String> allMessages) {
        // distinct removes tests reached twice, such as a test listed directly and also inside a
        // test set, while keeping first-seen order.
        return issuesToLink.stream()
                .flatMap(i -> resolveTests(i, allMessages).stream())
                .distinct()
                .collect(Collectors.toList());
    }

    private List<Issue> resolveTests(Issue issueToLink, List<String> allMessages){
        // The test check comes first; an issue that is neither a test nor a test set yields a
        // message and no tests.
        if(issueTypeService.isIssueOfType(issueToLink, RavenIssueType.TEST)){
            return Collections.singletonList(issueToLink);
        }
        else if(issueTypeService.isIssueOfType(issueToLink, RavenIssueType.TESTSET)){
            List<Issue> tests = issueLinkManager.getOutwardIssueLinks(issueToLink, RavenIssueLinkType.TESTSET_TEST);
            // An empty test set is reported but still returned, so it adds nothing to the result.
            if(CollectionUtils.isEmpty(tests)){
                allMessages.add(i18nHelper.getText("view-issue-testplan-tests-section.empty-test-set", issueToLink.getKey()));
            }
            return tests;
        }
        else{
            allMessages.add(i18nHelper.getText("view-issue-testplan-tests-section.testtestsetnotfound", issueToLink.getKey()));
            return Collections.emptyList();
        }
    }
}
