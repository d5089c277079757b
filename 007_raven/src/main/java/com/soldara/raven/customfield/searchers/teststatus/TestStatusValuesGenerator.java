package com.soldara.raven.customfield.searchers.teststatus;

import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The values the test status field can be searched for: the names of the test run statuses.
 */
public class TestStatusValuesGenerator implements ClauseValuesGenerator
{
    private final TestStatusManager statusManager;

    public TestStatusValuesGenerator(TestStatusManager statusManager)
    {
        this.statusManager = statusManager;
    }

    /**
     * The statuses whose name starts with the prefix, ignoring case, at most maxNumResults.
     */
    public List<TestRunStatus> getPossibleValues(String valuePrefix, int maxNumResults)
    {
        // A null prefix counts as "" and matches every status. Statuses with a null name never
        // match. The manager's order is kept.
        return statusManager.getAllStatuses().stream()
                .filter(status -> StringUtils.startsWithIgnoreCase(status.getName(), StringUtils.defaultString(valuePrefix)))
                .limit(Math.max(0, maxNumResults))
                .collect(Collectors.toList());
    }
}
