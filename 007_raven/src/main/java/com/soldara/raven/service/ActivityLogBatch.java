package com.soldara.raven.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.TestExecActivityLogBean;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the status entries of test runs and writes them to the history of their test executions in one go:
 * one change group per test execution, with one item per test giving the status its run has now. The entries
 * are written as the logged-in user. A batch is used once; {@link #flush()} empties it.
 */
public class ActivityLogBatch
{
    private static final Logger LOG = LoggerFactory.getLogger(ActivityLogBatch.class);

    /**
     * Written into every history item as the field name. Changing it renames only new entries;
     * existing ones keep the old name.
     */
    static final String FIELD_NAME = "Test Run Status";

    /**
     * Insertion order is kept, so change groups are written in the order each execution first
     * appeared, and items in the order they were added.
     */
    private final Map<Long, List<TestExecActivityLogBean>> entriesByExecution = new LinkedHashMap<>();

    public void add(TestExecActivityLogBean entry)
    {
        // Adding the same test twice gives two items in one change group; nothing is merged.
        entriesByExecution.computeIfAbsent(entry.getTestExecId(), id -> new ArrayList<>()).add(entry);
    }

    /**
     * Writes the gathered entries and empties the batch. Nothing is written when no entry was added.
     */
    public void flush()
    {
        if (entriesByExecution.isEmpty())
        {
            return;
        }
        // Components are looked up at flush time, so an empty batch never touches them.
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        TestStatusManager statusManager = ComponentAccessor.getOSGiComponentInstanceOfType(TestStatusManager.class);
        // May be null when no user is logged in; it is passed on as is.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        for (Map.Entry<Long, List<TestExecActivityLogBean>> execution : entriesByExecution.entrySet())
        {
            Issue testExecution = issueManager.getIssueObject(execution.getKey());
            // The entries of a missing execution are lost: they are skipped here and still cleared
            // below.
            if (testExecution == null)
            {
                LOG.warn("Test execution {} not found; its {} activity entries are not written", execution.getKey(),
                        execution.getValue().size());
                continue;
            }
            List<ChangeItemBean> items = new ArrayList<>();
            for (TestExecActivityLogBean entry : execution.getValue())
            {
                items.add(toChangeItem(entry, issueManager, statusManager));
            }
            // All items of one execution share a single history entry.
            ChangeLogUtils.createChangeGroup(user, testExecution, testExecution, items, false);
        }
        // Reached only if every group was written. If one write throws, the batch keeps all its
        // entries, and a later flush would write the earlier groups again.
        entriesByExecution.clear();
    }

    private ChangeItemBean toChangeItem(TestExecActivityLogBean entry, IssueManager issueManager, TestStatusManager statusManager)
    {
        Issue test = entry.getTestId() == null ? null : issueManager.getIssueObject(entry.getTestId());
        // An unknown test falls back to its id as text, or "null" when there is no id.
        String testKey = test != null ? test.getKey() : String.valueOf(entry.getTestId());
        TestRunStatus status = statusManager != null ? statusManager.getStatus(entry.getStatus()) : null;
        String statusName = status != null ? status.getName() : String.valueOf(entry.getStatus());
        // The old value stays empty and the new value is the raw status. The display text is the
        // key and status name, e.g. "10 3" for an unknown test 10 with status 3 and no status
        // manager.
        return new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, FIELD_NAME, null, null, String.valueOf(entry.getStatus()),
                testKey + " " + statusName);
    }
}
