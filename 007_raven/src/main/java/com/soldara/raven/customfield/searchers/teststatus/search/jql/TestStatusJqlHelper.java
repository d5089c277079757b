package com.soldara.raven.customfield.searchers.teststatus.search.jql;

import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * The values the Test Run Status field is searched with: the status name, after the version or
 * sprint of the scope when it has one, followed by the environment of the scope when it names one.
 * For example "PASS", "1.0-PASS" or "1.0-FAIL environment:QA".
 */
public final class TestStatusJqlHelper {

    private static final String VERSION_SEPARATOR = "-";
    private static final String ENVIRONMENT_PREFIX = " environment:";

    private TestStatusJqlHelper() {
    }

    /**
     * The value that matches the tests having the status in the scope.
     */
    public static String buildStatusClause(TestRunStatus status, RequirementScope<?> scope) {
        // Without a version or sprint, the value is the bare status name, for example "PASS".
        final String sprintOrVersion = scope.getSprintOrVersion();
        final String statusName = sprintOrVersion != null
                ? sprintOrVersion + VERSION_SEPARATOR + status.getName()
                : status.getName();
        // The environment always follows the name, for example "1.0-FAIL environment:QA".
        return statusName + environmentSuffix(scope.getEnvironment());
    }

    private static String environmentSuffix(TestEnvironment environment) {
        // Any environment adds nothing, so the value matches whatever the environment; the prefix
        // with no name stands for runs without an environment.
        if (environment.isAnyEnvironment()) {
            return "";
        } else if (environment.isWithoutEnvironment()) {
            // For example "PASS environment:" matches only runs without an environment.
            return ENVIRONMENT_PREFIX;
        }
        return ENVIRONMENT_PREFIX + environment.getName();
    }
}
