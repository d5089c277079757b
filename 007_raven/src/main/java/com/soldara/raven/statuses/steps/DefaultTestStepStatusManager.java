package com.soldara.raven.statuses.steps;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native statuses from {@link NativeTestStepStatus}, custom ones from the {@link StepStatus} table, kept in memory
 * until a change or {@link #refreshStatuses()}. A custom status never takes the id of a native one.
 */
public class DefaultTestStepStatusManager implements TestStepStatusManager, TestStepStatusService
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestStepStatusManager.class);

    private final ActiveObjects activeObjects;
    private final TestStatusManager testStatusManager;

    /**
     * Null means the custom statuses are read again from the table on the next use. Volatile makes
     * a refresh on one thread seen by the others.
     */
    private volatile List<TestStepStatus> customStatuses;

    public DefaultTestStepStatusManager(ActiveObjects activeObjects, TestStatusManager testStatusManager)
    {
        this.activeObjects = activeObjects;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public List<TestStepStatus> getAllStatuses()
    {
        // A new list, so adding the custom statuses never changes the cached one. Native statuses
        // come first, by ordinal.
        List<TestStepStatus> statuses = new ArrayList<>(Arrays.asList(NativeTestStepStatus.values()));
        statuses.addAll(getCustomStatuses());
        return statuses;
    }

    @Override
    public TestStepStatus getStatus(int id)
    {
        if (isNativeId(id)) {
            // A native id is the ordinal, so it can index values() directly.
            return NativeTestStepStatus.values()[id];
        }
        // Null when no custom status has the id.
        return getCustomStatuses().stream().filter(status -> status.getId() == id).findFirst().orElse(null);
    }

    @Override
    public TestStepStatus getStatus(String name)
    {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String wanted = name.trim();
        // A name match wins over an id, so a custom status named "2" is found by name before
        // native status 2. The length check keeps parseInt within int range, since nine digits at
        // most reach 999999999. isNumeric takes digits only, so "-1" is not parsed.
        return getAllStatuses().stream()
                .filter(status -> status.getName() != null && status.getName().trim().equalsIgnoreCase(wanted))
                .findFirst()
                .orElseGet(() -> StringUtils.isNumeric(wanted) && wanted.length() < 10 ? getStatus(Integer.parseInt(wanted)) : null);
    }

    @Override
    public TestStepStatus create(String name, String description, String color, TestRunStatus testRunStatus)
    {
        StepStatus status;
        // A row whose id falls in the native range, 0 to 3 with four native statuses, is deleted
        // and another row is created until the id is past it.
        do {
            status = activeObjects.create(StepStatus.class,
                    new DBParam("NAME", name),
                    new DBParam("DESCRIPTION", description),
                    new DBParam("COLOR", color),
                    new DBParam("TEST_RUN_STATUS", testRunStatus.getId()));
            if (isNativeId(status.getID())) {
                // a fresh table hands out the ids of the native statuses first: skip them
                activeObjects.delete(status);
                status = null;
            }
        } while (status == null);
        // Clears the cache so the new status shows up on the next read.
        refreshStatuses();
        LOG.debug("Created test step status {} with id {}", name, status.getID());
        return toStatus(status);
    }

    @Override
    public void update(Integer id, String name, String description, String color, TestRunStatus testRunStatus)
    {
        // findCustom throws IllegalArgumentException for a null, native or unknown id, so a native
        // status is never edited.
        StepStatus status = findCustom(id);
        status.setName(name);
        status.setDescription(description);
        status.setColor(color);
        status.setTestRunStatus(testRunStatus.getId());
        status.save();
        refreshStatuses();
    }

    @Override
    public void deleteAndMigrate(AbstractTestStepStatus status, TestStepStatus migrateTo)
    {
        StepStatus entity = findCustom(status.getId());
        // Results are moved before the row goes, so no result is left with the id of a deleted
        // status.
        for (TestStepResult result : activeObjects.find(TestStepResult.class, "STATUS = ?", status.getId())) {
            result.setStatus(migrateTo.getId());
            result.save();
        }
        activeObjects.delete(entity);
        refreshStatuses();
        LOG.info("Deleted test step status {} ({}), its results moved to {}", status.getName(), status.getId(), migrateTo.getName());
    }

    @Override
    public void refreshStatuses()
    {
        customStatuses = null;
    }

    private List<TestStepStatus> getCustomStatuses()
    {
        // A local copy, so a refresh on another thread cannot empty the list between the check and
        // the return.
        List<TestStepStatus> statuses = customStatuses;
        if (statuses == null) {
            statuses = Collections.unmodifiableList(
                    Arrays.stream(activeObjects.find(StepStatus.class, Query.select().order("ID ASC")))
                            .filter(status -> !isNativeId(status.getID()))
                            .map(this::toStatus)
                            .collect(Collectors.toList()));
            customStatuses = statuses;
        }
        return statuses;
    }

    private TestStepStatus toStatus(StepStatus status)
    {
        // a step status left pointing at a deleted run status counts as TODO
        TestRunStatus testRunStatus = testStatusManager.getStatus(status.getTestRunStatus());
        return new AbstractTestStepStatus(status.getID(), status.getName(), status.getDescription(), status.getColor(),
                testRunStatus == null ? NativeTestRunStatus.TODO : testRunStatus) { };
    }

    private StepStatus findCustom(Integer id)
    {
        StepStatus status = id == null || isNativeId(id) ? null : activeObjects.get(StepStatus.class, id);
        if (status == null) {
            throw new IllegalArgumentException("No custom test step status with id " + id);
        }
        return status;
    }

    private static boolean isNativeId(int id)
    {
        // Negative ids are not native, and ids from the number of native constants up are custom.
        return id >= 0 && id < NativeTestStepStatus.values().length;
    }
}
