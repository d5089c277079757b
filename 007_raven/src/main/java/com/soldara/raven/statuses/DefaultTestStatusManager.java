package com.soldara.raven.statuses;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStatus;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.requirement.RequirementStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native statuses from {@link NativeTestRunStatus}, custom ones from the {@link TestStatus} table. A custom status
 * never takes the id of a native one.
 */
public class DefaultTestStatusManager implements TestStatusManager, TestStatusService
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestStatusManager.class);

    private final ActiveObjects activeObjects;

    public DefaultTestStatusManager(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public List<TestRunStatus> getAllStatuses()
    {
        // Native statuses come first, so a name lookup prefers a native status over a custom one
        // of the same name.
        List<TestRunStatus> statuses = new ArrayList<>(Arrays.asList(NativeTestRunStatus.values()));
        statuses.addAll(getCustomStatuses());
        return statuses;
    }

    @Override
    public List<TestRunStatus> getCustomStatuses()
    {
        // Rows holding a native id are left out, so they can never shadow a native status.
        return Arrays.stream(activeObjects.find(TestStatus.class, Query.select().order("ID ASC")))
                .filter(status -> !isNativeId(status.getID()))
                .map(CustomTestRunStatus::new)
                .collect(Collectors.toList());
    }

    @Override
    public TestRunStatus getStatus(int id)
    {
        if (isNativeId(id)) {
            // The id of a native status is its position in NativeTestRunStatus. Reordering the
            // enum changes what stored ids mean.
            return NativeTestRunStatus.values()[id];
        }
        TestStatus status = activeObjects.get(TestStatus.class, id);
        return status == null ? null : new CustomTestRunStatus(status);
    }

    @Override
    public TestRunStatus getStatus(String name)
    {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String wanted = name.trim();
        // The first match wins on equal names. The numeric fallback takes at most nine digits, so
        // parseInt cannot overflow: "999999999" is below 2147483647.
        return getAllStatuses().stream()
                .filter(status -> status.getName() != null && status.getName().trim().equalsIgnoreCase(wanted))
                .findFirst()
                .orElseGet(() -> StringUtils.isNumeric(wanted) && wanted.length() < 10 ? getStatus(Integer.parseInt(wanted)) : null);
    }

    @Override
    public TestRunStatus createStatus(String name, String description, boolean isFinal, String color, RequirementStatus requirementStatus)
    {
        TestStatus status;
        // The loop relies on new ids rising. Each row that lands on a native id is deleted and the
        // insert is retried.
        do {
            // A null requirementStatus throws NullPointerException before any row is made.
            status = activeObjects.create(TestStatus.class,
                    new DBParam("NAME", name),
                    new DBParam("DESCRIPTION", description),
                    new DBParam("COLOR", color),
                    new DBParam("IS_FINAL", isFinal ? 1 : 0),
                    new DBParam("REQUIREMENT_STATUS", requirementStatus.ordinal()));
            if (isNativeId(status.getID())) {
                // a fresh table hands out the ids of the native statuses first: skip them
                activeObjects.delete(status);
                status = null;
            }
        } while (status == null);
        LOG.debug("Created test run status {} with id {}", name, status.getID());
        return new CustomTestRunStatus(status);
    }

    @Override
    public void updateStatus(Integer id, String name, String description, boolean isFinal, String color, RequirementStatus requirementStatus)
    {
        TestStatus status = findCustom(id);
        status.setName(name);
        status.setDescription(description);
        status.setIsFinal(isFinal ? 1 : 0);
        status.setColor(color);
        status.setRequirementStatus(requirementStatus.ordinal());
        status.save();
    }

    @Override
    public void deleteStatus(CustomTestRunStatus status, TestRunStatus newStatus)
    {
        // Looked up first, so a native, null or unknown status throws before any row is changed.
        TestStatus entity = findCustom(status.getId());
        int oldId = status.getId();
        int newId = newStatus.getId();
        for (TestRun run : activeObjects.find(TestRun.class, "STATUS = ?", oldId)) {
            run.setStatus(newId);
            run.save();
        }
        for (TestRunIteration iteration : activeObjects.find(TestRunIteration.class, "STATUS = ?", oldId)) {
            iteration.setStatus(newId);
            iteration.save();
        }
        for (TestExampleResult result : activeObjects.find(TestExampleResult.class, "STATUS = ?", oldId)) {
            result.setStatus(newId);
            result.save();
        }
        for (TestExampleStep step : activeObjects.find(TestExampleStep.class, "STATUS = ?", oldId)) {
            step.setStatus(newId);
            step.save();
        }
        // Step statuses point to run statuses through TEST_RUN_STATUS, not STATUS.
        for (StepStatus stepStatus : activeObjects.find(StepStatus.class, "TEST_RUN_STATUS = ?", oldId)) {
            stepStatus.setTestRunStatus(newId);
            stepStatus.save();
        }
        // Deleted only after every reference has moved, so no run, iteration, example or step is
        // left pointing at a missing id.
        activeObjects.delete(entity);
        LOG.info("Deleted test run status {} ({}), its uses moved to {}", status.getName(), oldId, newStatus.getName());
    }

    private TestStatus findCustom(Integer id)
    {
        TestStatus status = id == null || isNativeId(id) ? null : activeObjects.get(TestStatus.class, id);
        if (status == null) {
            throw new IllegalArgumentException("No custom test run status with id " + id);
        }
        return status;
    }

    private static boolean isNativeId(int id)
    {
        // Negative ids are not native and go to the table lookup.
        return id >= 0 && id < NativeTestRunStatus.values().length;
    }
}
