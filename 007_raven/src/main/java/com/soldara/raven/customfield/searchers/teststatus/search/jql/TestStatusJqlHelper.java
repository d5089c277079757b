package com.soldara.raven.customfield.searchers.teststatus.search.jql;

import com.soldara.raven.customfield.searchers.teststatus.ParsedStatusValue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the JQL value of the test status field for a status in a scope: the status name, then
 * the environment and the version or Test Plan of the scope when it has them
 * ("status[|environment[|group]]", as read by the field's term resolver).
 */
public final class TestStatusJqlHelper
{
    private TestStatusJqlHelper()
    {
    }

    /**
     * "PASS" for all environments and no group, "PASS|env" with an environment, "PASS|-1|v1.0" with
     * a version or Test Plan only.
     */
    public static String buildStatusClause(TestRunStatus status, RequirementScope<?> scope)
    {
        final TestEnvironment environment = scope == null ? TestEnvironment.all() : scope.getEnvironment();
        final String group = scope != null && (scope.isVersion() || scope.isTestPlan())
                ? StringUtils.defaultString(scope.getGroup()) : "";
        final StringBuilder value = new StringBuilder(status.getName());
        if (!environment.isAll() || !group.isEmpty())
        {
            value.append(ParsedStatusValue.SEPARATOR).append(environment.getId());
        }
        if (!group.isEmpty())
        {
            value.append(ParsedStatusValue.SEPARATOR).append(group);
        }
        return value.toString();
    }
}
