// Stand-in for the Jira host API (com.atlassian.jira.issue.tabpanels).
package com.atlassian.jira.issue.tabpanels;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import java.util.Date;
import java.util.Map;

/**
 * The issue tab entry that shows when and by whom the issue was created.
 */
public class IssueCreatedAction extends AbstractIssueAction {

    private final DateTimeFormatter dateTimeFormatter;
    private final UserFormatManager userFormatManager;
    private final I18nHelper i18nHelper;
    private final AvatarService avatarService;
    private final JiraAuthenticationContext authenticationContext;
    private final Issue issue;

    public IssueCreatedAction(IssueTabPanelModuleDescriptor descriptor, DateTimeFormatter dateTimeFormatter,
            UserFormatManager userFormatManager, I18nHelper i18nHelper, AvatarService avatarService,
            JiraAuthenticationContext authenticationContext, Issue issue) {
        super(descriptor);
        this.dateTimeFormatter = dateTimeFormatter;
        this.userFormatManager = userFormatManager;
        this.i18nHelper = i18nHelper;
        this.avatarService = avatarService;
        this.authenticationContext = authenticationContext;
        this.issue = issue;
    }

    public Date getTimePerformed() {
        return issue.getCreated();
    }

    protected void populateVelocityParams(Map params) {
        params.put("issue", issue);
        params.put("createdDate", dateTimeFormatter.format(issue.getCreated()));
    }
}
