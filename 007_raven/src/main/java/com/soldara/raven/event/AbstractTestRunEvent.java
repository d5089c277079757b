/*
 * Base payload for test run events, holding the affected runs and the user logged in when the
 * event is built. Only one of the two lists is filled, depending on which constructor ran, and the
 * other is an immutable empty list.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AbstractTestRunEvent extends AbstractEvent {
    private final List<TestRun> testRuns;
    private final List<TestRunAdapter> testRunAdapters;
    private final ApplicationUser user;

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list; calling with no runs gives an
     * empty list.
     */
    public AbstractTestRunEvent(TestRun... runs) {
        this.user = UserUtil.getLoggedInUser();
        this.testRuns = Arrays.asList(runs);
        this.testRunAdapters = Collections.emptyList();
    }

    public AbstractTestRunEvent(TestRunAdapter... testRunAdapters) {
        this.user = UserUtil.getLoggedInUser();
        this.testRunAdapters = Arrays.asList(testRunAdapters);
        this.testRuns = Collections.emptyList();
    }

    public List<TestRun> getTestRuns() {
        return testRuns;
    }

    public List<TestRunAdapter> getTestRunAdapters() {
        return testRunAdapters;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
