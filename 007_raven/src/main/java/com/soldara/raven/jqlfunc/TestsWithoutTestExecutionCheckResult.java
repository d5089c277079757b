package com.soldara.raven.jqlfunc;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

/**
 * Messages found while checking the arguments of {@link TestsWithoutTestExecution}.
 */
class TestsWithoutTestExecutionCheckResult {

    /**
     * Created with each result and final, so messages are only added, never replaced.
     */
    final MessageSet messages = new MessageSetImpl();

    TestsWithoutTestExecutionCheckResult(TestsWithoutTestExecution function) {
    }
}
