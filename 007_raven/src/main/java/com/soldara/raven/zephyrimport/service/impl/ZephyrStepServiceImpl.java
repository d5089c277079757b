package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.model.ZephyrTestStep;
import com.soldara.raven.zephyrimport.service.ZephyrStepService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Zephyr test steps of an issue from Zephyr's table and creates them, in their order,
 * as the steps of the current version of the Raven test (action, data and expected result).
 */
@RavenComponent
public class ZephyrStepServiceImpl implements ZephyrStepService {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrStepServiceImpl.class);

    private final ActiveObjects activeObjects;
    private final RavenFieldService ravenFieldService;
    private final RavenFieldManager ravenFieldManager;
    private final TestVersionManager testVersionManager;

    public ZephyrStepServiceImpl(final ActiveObjects activeObjects,
                                 final RavenFieldService ravenFieldService,
                                 final RavenFieldManager ravenFieldManager,
                                 final TestVersionManager testVersionManager) {
        this.activeObjects = activeObjects;
        this.ravenFieldService = ravenFieldService;
        this.ravenFieldManager = ravenFieldManager;
        this.testVersionManager = testVersionManager;
    }

    /**
     * The {@link ZephyrTestStep}s of the issue, by their order and then their id.
     */
    @Override
    public List getSteps(final long issueId) {
        final Query query = Query.select()
                .from(ZephyrKeyType.TEST_STEP.getKey())
                .where(ZephyrTestStep.ISSUE_ID + " = ?", issueId);
        // Null entries are dropped, and the order comes from stepOrder, not from the query.
        return Arrays.stream(activeObjects.find(ZephyrTestStep.class, query))
                .filter(Objects::nonNull)
                .sorted(stepOrder())
                .collect(Collectors.toList());
    }

    /**
     * Steps are ranked 1..n in their Zephyr order; a step that cannot be created is logged and
     * left out of the returned map, the others are still created.
     */
    @Override
    public Map<Integer, Integer> migrateSteps(final List steps, final Issue issue) {
        // Null or empty steps, or no issue, create nothing.
        if (CollectionUtils.isEmpty(steps) || issue == null) {
            return Collections.emptyMap();
        }
        final List<ZephyrTestStep> zephyrSteps = new ArrayList<>();
        // The list is raw; elements that are not ZephyrTestSteps are skipped without a log.
        for (Object step : steps) {
            if (step instanceof ZephyrTestStep) {
                zephyrSteps.add((ZephyrTestStep) step);
            }
        }
        // This is sorted again so ranks follow Zephyr order whatever order the caller passes.
        zephyrSteps.sort(stepOrder());

        final Project project = issue.getProjectObject();
        // Every step goes into the current version of the test.
        final int testVersion = testVersionManager.getCurrentTestVersion(issue.getId());
        // The three native fields are looked up once per call, for the issue's project.
        final CustomFieldBean actionField = ravenFieldManager.findNativeFieldBean(NativeField.STEP, project);
        final CustomFieldBean dataField = ravenFieldManager.findNativeFieldBean(NativeField.DATA, project);
        final CustomFieldBean resultField = ravenFieldManager.findNativeFieldBean(NativeField.RESULT, project);

        final Map<Integer, Integer> createdSteps = new LinkedHashMap<>();
        // The rank advances even when a step fails. With three steps and the second failing, the
        // created steps have ranks 1 and 3.
        int rank = 1;
        for (ZephyrTestStep zephyrStep : zephyrSteps) {
            final List<CustomFieldValueBean> fields = new ArrayList<>();
            fields.add(fieldValue(zephyrStep.getStep(), actionField));
            fields.add(fieldValue(zephyrStep.getData(), dataField));
            fields.add(fieldValue(zephyrStep.getResult(), resultField));

            final FieldValuesBean stepValues = FieldValuesBean.builder()
                    .withRank(rank++)
                    .withParentEntityId(issue.getId())
                    .withFields(fields)
                    .withTestVersion(testVersion)
                    .build();
            final OperationResult<Integer> created = ravenFieldService.saveFieldValues(stepValues, issue);
            // A missing id counts as a failure, just like a failed result.
            if (created.failed() || created.get() == null) {
                logger.error("Failed to create the step {} of Zephyr test {}: {}", zephyrStep.getID(), issue.getKey(), created.getMessage());
            } else {
                // The key is the Zephyr step id and the value is the created Raven id.
                // LinkedHashMap keeps them in creation order.
                createdSteps.put(zephyrStep.getID(), created.get());
            }
        }
        logger.debug("Created {} of {} Zephyr steps of test {}", createdSteps.size(), zephyrSteps.size(), issue.getKey());
        return createdSteps;
    }

    @Nonnull
    private static NativeCustomFieldValueBean fieldValue(final String value, final CustomFieldBean field) {
        // A null Zephyr value becomes empty text, so every step still has all three fields.
        final String text = StringUtils.defaultString(value);
        return new NativeCustomFieldValueBean(-1, field, new WikiFieldBean(text, text));
    }

    private static Comparator<ZephyrTestStep> stepOrder() {
        // Steps without an order id go last, and ties fall back to the id. For example, order ids
        // 2, null and 1 on steps 5, 6 and 7 give 7, 5, 6.
        return Comparator.comparing(ZephyrTestStep::getOrderId, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ZephyrTestStep::getID);
    }
}
