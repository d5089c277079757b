package com.soldara.raven.activity;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Writes entries of an issue's history about the Raven issues added to it.
 */
public final class ActivityService
{
    /**
     * Created eagerly, so every caller of getInstance shares this one instance.
     */
    private static final ActivityService INSTANCE = new ActivityService();

    private ActivityService()
    {
    }

    public static ActivityService getInstance()
    {
        return INSTANCE;
    }

    /**
     * One change group of the issue, by the user.
     */
    public void logChangeItems(ApplicationUser user, Issue issue, Collection<ChangeItemBean> changeItems)
    {
        // The issue is passed as both the before and the after state, so the group holds only the
        // given change items.
        ChangeLogUtils.createChangeGroup(user, issue, issue, changeItems, false);
    }

    /**
     * A change of the field named after the issue type, to the given issue keys, described by the label.
     */
    public ChangeItemBean createChangeItem(List<String> issueKeys, String label, RavenIssueType issueType)
    {
        String keys = String.join(", ", issueKeys);
        // Old value and old string stay null and the field is the issue type's name. For example,
        // label "Linked" with keys A-1 and A-2 gives the new string "Linked A-1, A-2".
        return new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, issueType.getName(), null, null, keys, label + " " + keys);
    }

    public ChangeItemBean createChangeItemForKey(String issueKey, String label, RavenIssueType issueType)
    {
        return createChangeItem(Collections.singletonList(issueKey), label, issueType);
    }
}
