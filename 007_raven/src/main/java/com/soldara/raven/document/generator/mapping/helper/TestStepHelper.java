/*
 * Returns a test's step field values keyed by step entity id, choosing the source by whether the
 * run has started.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.TestRun;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TestStepHelper {

    public static Map<Integer, FieldValuesBean> getSteps(TestRun testRun, Issue testIssue, MappingManagerService mappingManagerService) {
        Map<Integer, FieldValuesBean> steps;

        // A started run uses the values recorded in its mementos.
        if (Objects.nonNull(testRun.getStartDate()))
            steps = mappingManagerService.getMementoManager().getFieldValuesByStep(testRun);
        else {
            // Otherwise the test issue's current step values are read; an absent result becomes an
            // empty list and so an empty map.
            List<FieldValuesBean> values = mappingManagerService.getRavenFieldService().getCurrentStepValues(testIssue)
                    .mapToOptional()
                    .map(TestStepFieldValuesBean::getFieldValuesBeans)
                    .orElseGet(Collections::emptyList);
            // LinkedHashMap keeps the list order, and on a duplicate entity id the first value is
            // kept.
            steps = values.stream().collect(Collectors.toMap(FieldValuesBean::getEntityId, value -> value, (v1, v2) -> v1, LinkedHashMap::new));
        }
        return steps;
    }
}
