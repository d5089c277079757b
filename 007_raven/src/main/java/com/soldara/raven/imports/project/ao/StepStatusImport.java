/*
 * Imports test step statuses by name: a status is created only when no status with that name
 * exists, and it is linked to a test run status translated through TestStatusImport's mapping. An
 * existing status is left unchanged, so a name repeated across rows or already present in the
 * target is created at most once.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.StepStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = StepStatus.class)
@RavenComponent
public class StepStatusImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(StepStatusImport.class);
    private final TestStepStatusManager testStepStatusManager;
    private final TestStatusManager testStatusManager;

    public StepStatusImport(TestStepStatusManager testStepStatusManager, TestStatusManager testStatusManager) {
        super(StepStatus.class);
        this.testStepStatusManager = testStepStatusManager;
        this.testStatusManager = testStatusManager;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        String color = ClassUtil.safeCast(entityValues.get("COLOR"), String.class).orElse(null);
        // Unlike the other fields, a missing description defaults to an empty string instead of
        // rejecting the row.
        String description = ClassUtil.safeCast(entityValues.get("DESCRIPTION"), String.class).orElse("");
        String name = ClassUtil.safeCast(entityValues.get("NAME"), String.class).orElse(null);
        Long testRunStatusId = ClassUtil.safeCast(entityValues.get("TEST_RUN_STATUS"), Long.class).orElse(null);

        if (color == null || name == null || testRunStatusId == null) {
            LOG.error("Incorrect entry: {}, {}, {}", color, name, testRunStatusId);
            return;
        }

        // The name alone decides; the colour and description of an existing status are not
        // updated.
        if (testStepStatusManager.getByName(name) == null) {
            TestRunStatus status = toTestRunStatus(testRunStatusId);
            testStepStatusManager.create(name, description, color, status);
        }
    }

    /**
     * Uses the mapped id when TestStatusImport recorded one and otherwise uses the backup id
     * unchanged. For example, backup id 5 mapped to 12 gives status 12, while an unmapped 5 gives
     * status 5.
     */
    private TestRunStatus toTestRunStatus(Long testRunStatusId) {
        return findMappedId(TestStatusImport.testStatusMapperKey, testRunStatusId)
                .map(mappedId -> testStatusManager.getStatusById(mappedId.intValue()))
                .orElseGet(() -> testStatusManager.getStatusById(testRunStatusId.intValue()));
    }
}
