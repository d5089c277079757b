/*
 * Imports exported test statuses by reusing a target status with the same name, or creating one if
 * none exists. The exported status ID is then mapped to the target ID under testStatusMapperKey.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestStatus;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestStatus.class)
@RavenComponent
public class TestStatusImport extends AbstractEntityImport {

    private static final Logger LOG = LoggerFactory.getLogger(TestStatusImport.class);

    private final TestStatusManager testStatusManager;

    /**
     * Built from the TestStatus table name to give the status mapping its own key.
     */
    static final String testStatusMapperKey =
        "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(TestStatus.class)
            + "-test-status-mapper";

    public TestStatusImport(TestStatusManager testStatusManager) {
        super(TestStatus.class);
        this.testStatusManager = testStatusManager;
    }

    public void handleEntity(String entityName, Map<String, Object> values) {
        if (!this.handlesEntity(entityName)) return;

        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        String color = ClassUtil.safeCast(values.get("COLOR"), String.class).orElse(null);
        // Description is the only optional column and defaults to an empty string.
        String description = ClassUtil.safeCast(values.get("DESCRIPTION"), String.class).orElse("");
        Long isFinal = ClassUtil.safeCast(values.get("IS_FINAL"), Long.class).orElse(null);
        String name = ClassUtil.safeCast(values.get("NAME"), String.class).orElse(null);
        Long requirementStatusId = ClassUtil.safeCast(values.get("REQUIREMENT_STATUS"), Long.class).orElse(null);

        if (id == null || color == null || isFinal == null || name == null || requirementStatusId == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}, {}", id, color, isFinal, name, requirementStatusId);
            return;
        }

        // Only exactly 1 means final, so 0, 2 or any other value gives false.
        boolean finalFlag = isFinal == 1;
        // A match by name keeps the existing status unchanged, ignoring the exported color, final
        // flag and requirement status.
        TestRunStatus testRunStatus = testStatusManager.getByName(name);
        if (testRunStatus == null) {
            // The exported requirement status is used as an ordinal into RequirementStatus.
            RequirementStatus requirementStatus = RequirementStatus.values()[requirementStatusId.intValue()];
            testRunStatus = testStatusManager.createStatus(name, description, finalFlag, color, requirementStatus);
        }

        // Maps the ID for both reused and newly created statuses.
        addMapping(testStatusMapperKey, id, testRunStatus.getId());
    }
}
