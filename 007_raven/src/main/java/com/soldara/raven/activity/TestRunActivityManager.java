package com.soldara.raven.activity;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.dao.DaoException;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.reports.test.beans.TestTestRunActivityBean;
import com.soldara.raven.reports.test.beans.TestTestRunActivityContextBean;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The activity of test runs: entries of who did what and when, each with the fields it changed.
 * Entries are written as the logged-in user unless an author is given.
 */
@RavenComponent
public interface TestRunActivityManager
{
    /**
     * Writes one entry that holds all the items, authored by the logged-in user at the current
     * time.
     */
    void addActivity(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items);

    /**
     * Behaves like addActivity: one entry for all items, not one entry per item.
     */
    void addActivities(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items);

    /**
     * Like addActivity, but the entry is stored under the given author instead of the logged-in
     * user.
     */
    void addActivitiesAsUser(ApplicationUser author, TestRun testRun, TestRunActivityType type, String subElement,
            List<TestRunActivityItemBean> items);

    /**
     * An entry with no sub element and no items.
     */
    void logActivity(TestRun testRun, TestRunActivityType type);

    void logActivity(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items);

    /**
     * Records only the items whose value changed; nothing when none did.
     */
    void logChanges(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items);

    /**
     * One entry without items for each test run; whether all were written.
     */
    boolean createActivities(ApplicationUser author, Collection<Integer> testRunIds, TestRunActivityType type);

    /**
     * Writes the entry and then one item row per item. Returns null and writes nothing when the
     * run or the type is null. A null created date means now.
     */
    ActivityEntry createActivityEntry(ApplicationUser author, TestRun testRun, TestRunActivityType type, String subElement,
            Date created, List<TestRunActivityItemBean> items);

    /**
     * The newest entries first, at most limit of them; all when limit is 0.
     */
    List<ActivityEntry> getActivityEntries(TestRun testRun, int limit);

    /**
     * The entries older than the one with lastActivityEntryId (all when null), newest first, at most limit.
     */
    List<ActivityEntry> getActivityEntries(TestRun testRun, Integer lastActivityEntryId, Integer limit);

    /**
     * The entries newer than the one with lastActivityEntryId (all when null), newest first.
     */
    List<ActivityEntry> getActivityEntriesSince(TestRun testRun, Integer lastActivityEntryId);

    /**
     * The status changes of the test runs of a test in the given test executions, between the start
     * (inclusive, none for no lower bound) and the end (exclusive) of the context, oldest first;
     * dates are given as days. A run with no status change in that time gives one entry with no
     * activity date and the status the run had at the end.
     */
    List<TestTestRunActivityBean> getActivities(TestTestRunActivityContextBean context) throws DaoException;
}
