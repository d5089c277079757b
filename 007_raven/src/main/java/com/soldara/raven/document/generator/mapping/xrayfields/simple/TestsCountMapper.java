package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The {@link TestsCountMapper} writes the number of Tests of a Test Plan, Test Set, Pre-Condition or
 * Test Execution. Other issues get no count key.
 */
public class TestsCountMapper extends MultiFieldMapper implements FieldMapper {

    public TestsCountMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // The key is always the standard tests count name, whatever the names of the mapped
        // fields.
        Map<String, Object> result = new HashMap<>();
        RavenIssueTypeService issueTypes = mappingManagerService.getRavenIssueTypeService();
        // Checks run in this order and the first matching type wins.
        if (issueTypes.isTestPlan(issue)) {
            // Test Plan tests come from the integration service, looked up by issue key.
            result.put(XrayFieldEnum.TESTS_COUNT.getName(),
                    mappingManagerService.getXporterIntegrationService().getTestPlanTests(issue.getKey()).size());
        } else if (issueTypes.isTestSet(issue)) {
            // A Test Set counts the unarchived issues it links to. A Pre-Condition counts the
            // unarchived issues linking to it.
            result.put(XrayFieldEnum.TESTS_COUNT.getName(), mappingManagerService.getRavenIssueLinkManager()
                    .getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTSET_TEST).size());
        } else if (issueTypes.isPreCondition(issue)) {
            result.put(XrayFieldEnum.TESTS_COUNT.getName(), mappingManagerService.getRavenIssueLinkManager()
                    .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TEST_PRECONDITION).size());
        } else if (issueTypes.isExecutionIssue(issue) || issueTypes.isSubTaskTestExecution(issue)) {
            // A Test Execution, or a sub-task one, counts all of its test runs.
            result.put(XrayFieldEnum.TESTS_COUNT.getName(), mappingManagerService.getTestRunExportService()
                    .getTestRunsFromTestExecution(issue, TestRunEntryBeanBuilder.ALL)
                    .getTestRunEntryBeans()
                    .size());
        }
        return result;
    }
}
