/*
 * Counts the Test Plans tied to a Test or to a Test Execution and returns the number under the
 * TEST_PLANS_COUNT name. For a Test, these are the unarchived Plans linking in to it, counted only
 * when the dynamic test plan service grants filter access. For a Test Execution, they are the
 * unarchived Plans it links out to, with no access check. An issue of neither type gives an empty
 * map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The {@link TestPlanCountMapper} is a class to process the Test Plans count document field.
 */
public class TestPlanCountMapper extends MultiFieldMapper implements FieldMapper {

    public TestPlanCountMapper(Issue issue, Set<MappingField> selectedFields, MappingManagerService mappingManagerService) {
        super(issue, selectedFields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> result = new HashMap<>();
        List<Issue> inwardTestPlans = new ArrayList<>();

        if (mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
            // Fetched from the OSGi container at call time rather than through the mapping
            // service.
            DynamicTestPlanService dynamicTestPlanService = ComponentAccessor.getOSGiComponentInstanceOfType(DynamicTestPlanService.class);
            // Each inward Plan is checked by its ID, and Plans that fail hasFilterAccess are left
            // out of the count.
            inwardTestPlans = mappingManagerService.getRavenIssueLinkManager()
                    .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTPLAN_TEST).stream()
                    .filter(testPlan -> dynamicTestPlanService.hasFilterAccess(testPlan.getId())).collect(Collectors.toList());
            result.put(XrayFieldEnum.TEST_PLANS_COUNT.getName(), inwardTestPlans.size());
        }

        // This is a separate check, not an else branch; if an issue passed both checks, this count
        // would replace the Test count under the same key.
        if (mappingManagerService.getRavenIssueTypeService().isTestExecution(issue)) {
            // Here the links run outward from the Execution to its Plans, over the
            // TESTEXECUTION_TESTPLAN link type.
            inwardTestPlans = mappingManagerService.getRavenIssueLinkManager().getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
            result.put(XrayFieldEnum.TEST_PLANS_COUNT.getName(), inwardTestPlans.size());
        }

        return result;

    }
}
