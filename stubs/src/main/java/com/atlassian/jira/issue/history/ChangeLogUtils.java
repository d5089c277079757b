// Stand-in for the Jira host API (com.atlassian.jira.issue.history).
package com.atlassian.jira.issue.history;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Writes change groups of an issue's history.
 */
public final class ChangeLogUtils
{
    private ChangeLogUtils()
    {
    }

    /**
     * Writes one change group with its items; null when there is nothing to write.
     */
    public static GenericValue createChangeGroup(ApplicationUser changeAuthor, Issue before, Issue after,
            Collection<ChangeItemBean> changeItems, boolean generateChangeItems)
    {
        // Ignores before and generateChangeItems; Jira also derives items from the before/after
        // difference when the flag is set.
        if (changeItems == null || changeItems.isEmpty())
        {
            return null;
        }
        OfBizDelegator delegator = ComponentAccessor.getComponent(OfBizDelegator.class);
        Map<String, Object> group = new HashMap<>();
        group.put("issue", after.getId());
        group.put("author", changeAuthor == null ? null : changeAuthor.getKey());
        group.put("created", new Timestamp(System.currentTimeMillis()));
        GenericValue changeGroup = delegator.createValue("ChangeGroup", group);
        for (ChangeItemBean item : changeItems)
        {
            Map<String, Object> fields = new HashMap<>();
            fields.put("group", changeGroup.getLong("id"));
            fields.put("fieldtype", item.getFieldType());
            fields.put("field", item.getField());
            fields.put("oldvalue", item.getFrom());
            fields.put("oldstring", item.getFromString());
            fields.put("newvalue", item.getTo());
            fields.put("newstring", item.getToString());
            delegator.createValue("ChangeItem", fields);
        }
        return changeGroup;
    }
}
