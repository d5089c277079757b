package com.soldara.raven.history.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.soldara.raven.history.ChangeItemBeanBuilder;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Every method becomes at most one item on one issue, through record. Added and removed differ
 * only in which side of the item holds the keys.
 */
public class RavenChangeHistoryServiceImpl implements RavenChangeHistoryService {

    private final RavenChangeHistoryManager changeHistoryManager;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext authenticationContext;
    private final RavenIssueTypeService issueTypeService;

    public RavenChangeHistoryServiceImpl(RavenChangeHistoryManager changeHistoryManager, IssueManager issueManager,
                                         JiraAuthenticationContext authenticationContext,
                                         RavenIssueTypeService issueTypeService) {
        this.changeHistoryManager = changeHistoryManager;
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void logLinksCreated(Collection<? extends Issue> issues, Issue owner) {
        // Uses the logged-in user. The removal methods take the user from the caller instead.
        record(owner, issues, true, authenticationContext.getLoggedInUser(), null);
    }

    @Override
    public void logLinksDeleted(Collection<? extends Issue> issues, Issue owner, ApplicationUser user) {
        record(owner, issues, false, user, null);
    }

    @Override
    public void logTestsRemoved(Collection<? extends Issue> tests, Issue testExecution, ApplicationUser user) {
        record(testExecution, tests, false, user, null);
    }

    @Override
    public void recordIssuesRemoved(Collection<? extends Issue> issues, Issue owner, ApplicationUser user) {
        record(owner, issues, false, user, null);
    }

    @Override
    public void recordTestsRemoved(Collection<? extends Issue> tests, Issue testExecution, ApplicationUser user) {
        record(testExecution, tests, false, user, null);
    }

    @Override
    public void recordTestsAdded(Collection<? extends Issue> tests, Issue testExecution) {
        record(testExecution, tests, true, authenticationContext.getLoggedInUser(), null);
    }

    @Override
    public void recordHistory(Collection<? extends Issue> testExecutions, Issue test) {
        record(test, testExecutions, true, authenticationContext.getLoggedInUser(), null);
    }

    @Override
    public void recordAddedLinks(Collection<RavenIssueLink> links, Issue owner, RavenIssueType type) {
        // Targets that no longer exist, or are not of the given type, are left out. If none
        // remain, record writes nothing.
        List<Issue> targets = links.stream()
                .map(RavenIssueLink::getTargetIssue)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(issue -> issueTypeService.isIssueOfType(issue, type))
                .collect(Collectors.toList());
        record(owner, targets, true, authenticationContext.getLoggedInUser(), null);
    }

    @Override
    public void recordLinksAdded(Collection<RavenIssueLink> links, Issue owner, RavenIssueType type) {
        recordAddedLinks(links, owner, type);
    }

    @Override
    public void logPreConditionsLinked(Collection<? extends Issue> preConditions, Issue test, Integer testVersionId,
                                       ApplicationUser user) {
        record(test, preConditions, true, user, testVersionId);
    }

    @Override
    public void logPreConditionsUnlinked(Collection<? extends Issue> preConditions, Issue test, Integer testVersionId,
                                         ApplicationUser user) {
        record(test, preConditions, false, user, testVersionId);
    }

    @Override
    public void logTestVersionsLinked(Collection<? extends Issue> tests, List<Integer> testVersionIds, Issue preCondition,
                                      ApplicationUser user) {
        record(preCondition, tests, true, user, null);
    }

    @Override
    public void logTestVersionsUnlinked(Collection<? extends Issue> tests, List<Integer> testVersionIds, Issue preCondition,
                                        ApplicationUser user) {
        record(preCondition, tests, false, user, null);
    }

    /**
     * One item on the owner: the field is the issue type of the other issues, the keys go on the
     * new side when added and on the old side when removed.
     */
    private void record(Issue owner, Collection<? extends Issue> issues, boolean added, ApplicationUser user,
                        Integer testVersionId) {
        // No owner or no issues means no history entry at all, never an empty item.
        if (owner == null || issues == null || issues.isEmpty()) {
            return;
        }
        // Keys and ids are joined in the same iteration order, so position n on both sides is the
        // same issue, e.g. "XT-1, XT-2" with "10001, 10002".
        String keys = issues.stream().map(Issue::getKey).collect(Collectors.joining(", "));
        String ids = issues.stream().map(issue -> String.valueOf(issue.getId())).collect(Collectors.joining(", "));
        // The field is named after the first issue's type only, so a mixed collection takes
        // whichever type comes first.
        ChangeItemBeanBuilder builder = new ChangeItemBeanBuilder()
                .field(issues.iterator().next().getIssueType().getName());
        // Added issues go on the new side with an empty old side, and removed ones the reverse.
        if (added) {
            builder.to(keys, ids);
        } else {
            builder.from(keys, ids);
        }
        ImmutableList<ChangeItemBean> items = ImmutableList.of(builder.build());
        // Without a version the change goes into plain history. With one, it is also tied to that
        // test version.
        if (testVersionId == null) {
            changeHistoryManager.addChangeHistory(user, owner, items);
        } else {
            changeHistoryManager.addChangeItems(user, owner, testVersionId, items);
        }
    }
}
