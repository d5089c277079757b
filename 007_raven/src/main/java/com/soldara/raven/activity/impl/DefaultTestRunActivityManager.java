package com.soldara.raven.activity.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.dao.DaoException;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.reports.test.beans.TestTestRunActivityBean;
import com.soldara.raven.reports.test.beans.TestTestRunActivityContextBean;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.joda.time.DateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the activity in the {@link ActivityEntry} and {@link ActivityItem} tables; the author is stored by user name.
 */
public class DefaultTestRunActivityManager implements TestRunActivityManager
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestRunActivityManager.class);

    /**
     * The field of the item that a status change records, with the old and new status names.
     */
    private static final String STATUS_FIELD = "Status";

    private final ActiveObjects activeObjects;
    private final TestStatusManager testStatusManager;

    public DefaultTestRunActivityManager(ActiveObjects activeObjects, TestStatusManager testStatusManager)
    {
        this.activeObjects = activeObjects;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public void addActivity(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
        // When no user is logged in, the author is stored as null.
        createActivityEntry(UserUtil.getLoggedInUser(), testRun, type, subElement, new Date(), items);
    }

    @Override
    public void addActivities(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
        // The same single entry as addActivity.
        addActivity(testRun, type, subElement, items);
    }

    @Override
    public void addActivitiesAsUser(ApplicationUser author, TestRun testRun, TestRunActivityType type, String subElement,
            List<TestRunActivityItemBean> items)
    {
        createActivityEntry(author, testRun, type, subElement, new Date(), items);
    }

    @Override
    public void logActivity(TestRun testRun, TestRunActivityType type)
    {
        // An entry without sub element and without items.
        addActivity(testRun, type, null, Collections.emptyList());
    }

    @Override
    public void logActivity(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
        addActivity(testRun, type, subElement, items);
    }

    @Override
    public void logChanges(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
        List<TestRunActivityItemBean> changed = items == null ? Collections.emptyList() : items.stream()
                .filter(item -> !Objects.equals(item.getOldValue(), item.getNewValue()))
                .collect(Collectors.toList());
        if (!changed.isEmpty()) {
            addActivity(testRun, type, subElement, changed);
        }
    }

    @Override
    public boolean createActivities(ApplicationUser author, Collection<Integer> testRunIds, TestRunActivityType type)
    {
        // One failure does not stop the loop. The remaining runs still get their entries, and only
        // the result reports the failure.
        boolean allCreated = true;
        // All entries of one call share the same creation time.
        Date now = new Date();
        for (Integer testRunId : testRunIds) {
            TestRun testRun = activeObjects.get(TestRun.class, testRunId);
            // An unknown run ID gives null from get and counts as a failure, like a failed write.
            if (testRun == null || createActivityEntry(author, testRun, type, null, now, Collections.emptyList()) == null) {
                LOG.warn("No {} activity written for test run {}", type, testRunId);
                allCreated = false;
            }
        }
        return allCreated;
    }

    @Override
    public ActivityEntry createActivityEntry(ApplicationUser author, TestRun testRun, TestRunActivityType type, String subElement,
            Date created, List<TestRunActivityItemBean> items)
    {
        // createActivities relies on this null to report a run as not written.
        if (testRun == null || type == null) {
            return null;
        }
        // The action is stored as the enum constant's name. Renaming a constant changes what is
        // stored, and getStatusChanges matches on CHANGE_STATUS.name().
        ActivityEntry entry = activeObjects.create(ActivityEntry.class,
                new DBParam("TEST_RUN_ID", testRun.getID()),
                new DBParam("ACTION", type.name()),
                new DBParam("SUB_ELEMENT", subElement),
                new DBParam("AUTHOR", author == null ? null : author.getName()),
                new DBParam("CREATED", created == null ? new Date() : created));
        // The entry is created first so its ID can be put on each item row.
        if (items != null) {
            for (TestRunActivityItemBean item : items) {
                activeObjects.create(ActivityItem.class,
                        new DBParam("ACTIVITY_ENTRY_ID", entry.getID()),
                        new DBParam("FIELD", item.getField()),
                        new DBParam("OLD_VALUE", item.getOldValue()),
                        new DBParam("NEW_VALUE", item.getNewValue()));
            }
        }
        return entry;
    }

    @Override
    public List<ActivityEntry> getActivityEntries(TestRun testRun, int limit)
    {
        // "Newest" means highest ID first, not latest CREATED value.
        Query query = Query.select().where("TEST_RUN_ID = ?", testRun.getID()).order("ID DESC");
        // A limit of 0 or below means no limit.
        if (limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query));
    }

    @Override
    public List<ActivityEntry> getActivityEntries(TestRun testRun, Integer lastActivityEntryId, Integer limit)
    {
        // For paging, pass the ID of the last entry of the previous page to get the next older
        // page.
        Query query = lastActivityEntryId == null
                ? Query.select().where("TEST_RUN_ID = ?", testRun.getID())
                : Query.select().where("TEST_RUN_ID = ? AND ID < ?", testRun.getID(), lastActivityEntryId);
        query = query.order("ID DESC");
        // A null limit, or one of 0 or below, returns every older entry.
        if (limit != null && limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query));
    }

    @Override
    public List<ActivityEntry> getActivityEntriesSince(TestRun testRun, Integer lastActivityEntryId)
    {
        // For polling, pass the newest ID already seen. The result is not limited.
        Query query = lastActivityEntryId == null
                ? Query.select().where("TEST_RUN_ID = ?", testRun.getID())
                : Query.select().where("TEST_RUN_ID = ? AND ID > ?", testRun.getID(), lastActivityEntryId);
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query.order("ID DESC")));
    }

    @Override
    public List<TestTestRunActivityBean> getActivities(TestTestRunActivityContextBean context) throws DaoException
    {
        Set<Long> executionIds = context.getTestExecutionIds();
        // Returning early avoids querying and building an empty "IN ()", which SQL rejects.
        if (context.getTestId() == null || executionIds == null || executionIds.isEmpty()) {
            return new ArrayList<>();
        }
        // A null date leaves that side of the range open.
        Date start = context.getStartDate() == null ? null : context.getStartDate().toDate();
        Date end = context.getEndDate() == null ? null : context.getEndDate().toDate();
        try {
            // The test ID goes first so the parameters line up with the placeholders: three
            // executions give "IN (?, ?, ?)".
            List<Object> params = new ArrayList<>();
            params.add(context.getTestId());
            params.addAll(executionIds);
            String executionPlaceholders = String.join(", ", Collections.nCopies(executionIds.size(), "?"));
            TestRun[] testRuns = activeObjects.find(TestRun.class, Query.select()
                    .where("TEST_ISSUE_ID = ? AND TEST_EXEC_ISSUE IN (" + executionPlaceholders + ")", params.toArray()));

            // Collected run by run, then sorted as a whole.
            List<TestTestRunActivityBean> activities = new ArrayList<>();
            for (TestRun testRun : testRuns) {
                // A run created after the end did not exist yet in the time asked for.
                if (end != null && testRun.getCreatedDate() != null && !testRun.getCreatedDate().before(end)) {
                    continue;
                }
                // Oldest first, each with a non-null creation date.
                List<ActivityItem> statusChanges = getStatusChanges(testRun);
                boolean changedInRange = false;
                for (ActivityItem statusChange : statusChanges) {
                    Date changed = statusChange.getActivityEntry().getCreated();
                    // The start is inclusive and the end exclusive, so a change made exactly at
                    // the end belongs to the next range.
                    if ((start == null || !changed.before(start)) && (end == null || changed.before(end))) {
                        activities.add(new TestTestRunActivityBean((long) testRun.getID(), statusChange.getNewValue(),
                                toDay(changed), toDay(testRun.getCreatedDate())));
                        changedInRange = true;
                    }
                }
                if (!changedInRange) {
                    activities.add(new TestTestRunActivityBean((long) testRun.getID(),
                            getStatusAt(testRun, statusChanges, end), null, toDay(testRun.getCreatedDate())));
                }
            }
            // Oldest first, by the day of the change or, without one, the day the run was created.
            activities.sort(Comparator.comparing(DefaultTestRunActivityManager::getActivityDay,
                    Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(TestTestRunActivityBean::getTestRunId));
            return activities;
        } catch (RuntimeException e) {
            // Any runtime failure of these queries, including ActiveObjects errors, reaches
            // callers as a DaoException naming the test.
            throw new DaoException("Unable to read the activity of the test runs of test " + context.getTestId(), e);
        }
    }

    /**
     * The status items of the run's status changes, oldest first.
     */
    private List<ActivityItem> getStatusChanges(TestRun testRun)
    {
        List<ActivityItem> statusChanges = new ArrayList<>();
        List<ActivityEntry> entries = new ArrayList<>(Arrays.asList(activeObjects.find(ActivityEntry.class, Query.select()
                .where("TEST_RUN_ID = ? AND ACTION = ?", testRun.getID(), TestRunActivityType.CHANGE_STATUS.name()))));
        // Sorted by creation time, and by ID for equal times, so changes at the same instant keep
        // the order they were written in.
        entries.sort(Comparator.comparing(ActivityEntry::getCreated, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(ActivityEntry::getID));
        for (ActivityEntry entry : entries) {
            // One query per entry, so the cost grows with the number of status changes.
            ActivityItem[] items = activeObjects.find(ActivityItem.class, Query.select()
                    .where("ACTIVITY_ENTRY_ID = ? AND FIELD = ?", entry.getID(), STATUS_FIELD));
            // Only the first status item of an entry counts. Entries without one, or without a
            // creation date, are left out, so callers can read getCreated without a null check.
            if (items.length > 0 && entry.getCreated() != null) {
                statusChanges.add(items[0]);
            }
        }
        return statusChanges;
    }

    /**
     * The status of the run at the given time: the one set by its last change before then, else
     * the one its first later change replaced, else its status now.
     */
    private String getStatusAt(TestRun testRun, List<ActivityItem> statusChanges, Date time)
    {
        String status = null;
        for (ActivityItem statusChange : statusChanges) {
            if (time == null || statusChange.getActivityEntry().getCreated().before(time)) {
                status = statusChange.getNewValue();
            } else {
                return status != null ? status : statusChange.getOldValue();
            }
        }
        if (status != null) {
            return status;
        }
        // Only reached when the run has no recorded status change. Gives null when the status
        // manager does not know the run's status.
        TestRunStatus currentStatus = testStatusManager.getStatus(testRun.getStatus());
        return currentStatus == null ? null : currentStatus.getName();
    }

    private static Date getActivityDay(TestTestRunActivityBean activity)
    {
        // Runs without a change in range sort by the day they were created.
        return activity.getActivityEntryCreatedDate() != null ? activity.getActivityEntryCreatedDate()
                : activity.getTestRunCreatedDate();
    }

    private static Date toDay(Date date)
    {
        // Truncated in the JVM's default time zone: 14:30 on a day becomes 00:00 of that same day.
        return date == null ? null : new DateTime(date).withTimeAtStartOfDay().toDate();
    }
}
