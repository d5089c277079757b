package com.soldara.raven.activity.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the activity in the {@link ActivityEntry} and {@link ActivityItem} tables; the author is stored by user name.
 */
public class DefaultTestRunActivityManager implements TestRunActivityManager
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestRunActivityManager.class);

    private final ActiveObjects activeObjects;

    public DefaultTestRunActivityManager(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public void addActivity(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
        createActivityEntry(UserUtil.getLoggedInUser(), testRun, type, subElement, new Date(), items);
    }

    @Override
    public void addActivities(TestRun testRun, TestRunActivityType type, String subElement, List<TestRunActivityItemBean> items)
    {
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
        boolean allCreated = true;
        Date now = new Date();
        for (Integer testRunId : testRunIds) {
            TestRun testRun = activeObjects.get(TestRun.class, testRunId);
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
        if (testRun == null || type == null) {
            return null;
        }
        ActivityEntry entry = activeObjects.create(ActivityEntry.class,
                new DBParam("TEST_RUN_ID", testRun.getID()),
                new DBParam("ACTION", type.name()),
                new DBParam("SUB_ELEMENT", subElement),
                new DBParam("AUTHOR", author == null ? null : author.getName()),
                new DBParam("CREATED", created == null ? new Date() : created));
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
        Query query = Query.select().where("TEST_RUN_ID = ?", testRun.getID()).order("ID DESC");
        if (limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query));
    }

    @Override
    public List<ActivityEntry> getActivityEntries(TestRun testRun, Integer lastActivityEntryId, Integer limit)
    {
        Query query = lastActivityEntryId == null
                ? Query.select().where("TEST_RUN_ID = ?", testRun.getID())
                : Query.select().where("TEST_RUN_ID = ? AND ID < ?", testRun.getID(), lastActivityEntryId);
        query = query.order("ID DESC");
        if (limit != null && limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query));
    }

    @Override
    public List<ActivityEntry> getActivityEntriesSince(TestRun testRun, Integer lastActivityEntryId)
    {
        Query query = lastActivityEntryId == null
                ? Query.select().where("TEST_RUN_ID = ?", testRun.getID())
                : Query.select().where("TEST_RUN_ID = ? AND ID > ?", testRun.getID(), lastActivityEntryId);
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query.order("ID DESC")));
    }
}
