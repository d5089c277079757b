/*
 * Records change-log activity when issues are added to a main issue, writing entries in both
 * directions through the shared ActivityService singleton. addIssues logs on the main issue one
 * item that lists every added key. It then logs on each added issue an item that points back at
 * the main issue's key. addLinkedIssues turns raven links into their target issues and sends them
 * through the same path, with the logged-in user from the authentication context as the author of
 * every entry.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.activity.ActivityService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenChangeLogService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenChangeLogServiceImpl implements RavenChangeLogService {
    private static final Logger log = LoggerFactory.getLogger(RavenChangeLogServiceImpl.class);

    private final I18nHelper i18nHelper;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext authenticationContext;
    private final RavenIssueTypeService issueTypeService;

    public RavenChangeLogServiceImpl(I18nHelper i18nHelper, IssueManager issueManager, JiraAuthenticationContext authenticationContext, RavenIssueTypeService issueTypeService) {
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void addIssues(List<Issue> issues, Issue mainIssue, RavenIssueType ravenIssueType) {
        // The user is read once per call, so both log steps attribute their entries to the same
        // user.
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();

        ActivityService activityService = ActivityService.getInstance();

        // The main-issue entry is written first, so if the main issue's type check in the second
        // step fails, this entry stays written and only the back-references are skipped.
        logAddedIssues(issues, mainIssue, ravenIssueType, loggedInUser, activityService);
        logAddedIssueTypes(issues, mainIssue, loggedInUser, activityService);
    }

    private void logAddedIssues(List<Issue> issues, Issue mainIssue, RavenIssueType ravenIssueType, ApplicationUser loggedInUser,
                                ActivityService activityService) {
        // One change item covers all added keys, so adding two issues yields a single item that
        // holds both keys rather than two items; the given raven type labels it.
        activityService.logChangeItems(loggedInUser, mainIssue,
                Collections.singleton(activityService.createChangeItem(issues.stream().map(Issue::getKey).collect(Collectors.toList()),
                        i18nHelper.getText("common.label.added-new"), ravenIssueType)));
    }

    private void logAddedIssueTypes(List<Issue> issues, Issue mainIssue, ApplicationUser loggedInUser, ActivityService activityService) {
        IssueType issueType = mainIssue.getIssueType();

        if (issueType == null) {
            log.error("Issue with key {} has null issue type", mainIssue.getKey());
        } else {
            // The type definition comes from the main issue's own type, not from the
            // ravenIssueType argument, so each back-reference names what the main issue is.
            final RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issueType);

            // Both failure cases only log an error; no exception reaches the caller and the
            // back-reference entries are simply not written.
            if (issueTypeDef == null) {
                log.error("Issue type {} is not a raven issue type", issueType.getDescription());
            } else {
                // The item is built once and shared by every added issue's log call, since its
                // content depends only on the main issue.
                final ChangeItemBean changeItem = activityService.createChangeItemForKey(mainIssue.getKey(),
                        i18nHelper.getText("common.label.added-new"),
                        issueTypeDef);

                issues.forEach(addedIssue ->
                        activityService.logChangeItems(loggedInUser, addedIssue, Collections.singletonList(changeItem)));
            }
        }
    }

    @Override
    public void addLinkedIssues(List<RavenIssueLink> ravenIssueLinks, Issue mainIssue, RavenIssueType ravenIssueType) {
        // Links whose target key does not resolve to an issue are dropped by the null filter, so
        // the log lists only existing issues; an empty result is still passed on to addIssues.
        List<Issue> linkedIssues = ravenIssueLinks.stream()
                .map(RavenIssueLink::getTargetIssue)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        addIssues(linkedIssues, mainIssue, ravenIssueType);
    }
}
