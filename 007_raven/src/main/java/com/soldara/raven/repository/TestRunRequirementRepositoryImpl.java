package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;

public class TestRunRequirementRepositoryImpl implements TestRunRequirementRepository {

    private final ActiveObjects activeObjects;

    public TestRunRequirementRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestRunRequirement create(int testRunId, long requirementIssueId, int status) {
        return activeObjects.create(TestRunRequirement.class, new DBParam("TEST_RUN_ID", testRunId),
                new DBParam("REQUIREMENT_ISSUE", requirementIssueId), new DBParam("STATUS", status));
    }

    @Override
    public List<TestRunRequirement> getByTestRunId(int testRunId) {
        // Arrays.asList gives a fixed-size list over the found array; add or remove throws.
        return Arrays.asList(activeObjects.find(TestRunRequirement.class,
                Query.select().where("TEST_RUN_ID = ?", testRunId)));
    }

    @Override
    public void markForRecalculation(int testRunId) {
        markAll(getByTestRunId(testRunId));
    }

    @Override
    public void markAllForRecalculation(Integer[] testRunIds) {
        // A null or empty array returns here, before any query is built, so nothing is looked up
        // or saved.
        if (ArrayUtils.isEmpty(testRunIds)) {
            return;
        }
        // Selects the requirements whose TEST_RUN_ID is any of the given ids.
        markAll(ActiveObjectsUtil.findWithList(activeObjects, TestRunRequirement.class, null, "TEST_RUN_ID",
                (Object[]) testRunIds));
    }

    private void markAll(List<TestRunRequirement> requirements) {
        for (TestRunRequirement requirement : requirements) {
            // Rows already marked are skipped, so only rows that change are saved and a repeated
            // call on the same run writes nothing.
            if (requirement.getStatus() != RECALCULATE_STATUS) {
                requirement.setStatus(RECALCULATE_STATUS);
                requirement.save();
            }
        }
    }
}
