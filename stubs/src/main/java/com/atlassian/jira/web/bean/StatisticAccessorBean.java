// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticAccessorBean {
    private final ApplicationUser remoteUser;
    private final SearchRequest filter;

    public StatisticAccessorBean(ApplicationUser remoteUser, SearchRequest filter) {
        this.remoteUser = remoteUser;
        this.filter = filter;
    }

    /**
     * Counts the issues that the filter's query finds for the user by each value of the custom field of the id (each
     * item of a collection, as a label), ordered by value (ignoring case) or by count; the issues without a value last,
     * under null.
     */
    public StatisticMapWrapper<Label, Integer> getAllFilterBy(String type, OrderBy orderBy, Direction direction)
            throws SearchException {
        // This stub takes only custom field ids; Jira's bean also takes its built-in statistic
        // types, such as assignees or priorities.
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField field = customFieldManager == null ? null : customFieldManager.getCustomFieldObject(type);
        if (field == null) {
            throw new SearchException("Statistics for " + type + " are not available: no such custom field");
        }
        Map<Label, Integer> counts = new HashMap<>();
        for (Issue issue : ComponentAccessor.getComponent(SearchProvider.class)
                .search(filter.getQuery(), remoteUser, PagerFilter.getUnlimitedFilter(), null).getIssues()) {
            Object value = field.getValue(issue);
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : value == null ? List.of() : List.of(value);
            if (items.isEmpty()) {
                counts.merge(null, 1, Integer::sum);
            }
            for (Object item : items) {
                counts.merge(new Label(null, null, item instanceof Label ? ((Label) item).getLabel() : String.valueOf(item)), 1, Integer::sum);
            }
        }
        Integer none = counts.remove(null);
        Comparator<Map.Entry<Label, Integer>> order = orderBy == OrderBy.TOTAL ? Map.Entry.comparingByValue()
                : Comparator.comparing(entry -> String.valueOf(entry.getKey().getLabel()), String.CASE_INSENSITIVE_ORDER);
        StatisticMapWrapper<Label, Integer> statistics = new StatisticMapWrapper<>();
        counts.entrySet().stream().sorted(direction == Direction.DESC ? order.reversed() : order)
                .forEach(entry -> statistics.put(entry.getKey(), entry.getValue()));
        if (none != null) {
            statistics.put(null, none);
        }
        return statistics;
    }

    public enum OrderBy {
        NATURAL, TOTAL
    }

    public enum Direction {
        ASC, DESC
    }
}
