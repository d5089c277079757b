/*
 * Counts the Test Runs of a Test Execution or of a Test. The count is written under the mapped
 * field's name, and also under TEST_RUNS_COUNT when the two names differ. For Executions,
 * including sub-task executions, it counts every run entry the export service returns. For Tests,
 * it counts the runs of the supplied Test version, or, with no version, every run the export
 * service lists for the Test. Issues of other types give an empty map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link TestRunCountMapper} is a {@link com.soldara.raven.document.generator.mapping.FieldMapper} that handles a
 * Test Run Count document generation.
 */
public class TestRunCountMapper extends SimpleFieldMapper implements FieldMapper {

    /**
     * Null unless the version constructor was used; null makes a Test count all of its runs.
     */
    TestVersionBean testVersion;

    public TestRunCountMapper(Issue issue, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
    }

    public TestRunCountMapper(Issue issue, TestVersionBean testVersion, MappingField field, MappingManagerService mappingManagerService) {
        super(issue, field, mappingManagerService);
        this.testVersion = testVersion;
    }

    /**
     * @return the test runs count mapping for a Test Execution or Test.
     */
    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> mapping = new HashMap<>();

        if (mappingManagerService.getRavenIssueTypeService().isExecutionIssue(issue) || mappingManagerService.getRavenIssueTypeService().isSubTaskTestExecution(issue)) {
            // TestRunEntryBeanBuilder.ALL requests every run of the execution, and the count is
            // the number of entry beans returned.
            int testRunsCount = mappingManagerService.getTestRunExportService()
                    .getTestRunsFromTestExecution(issue, TestRunEntryBeanBuilder.ALL)
                    .getTestRunEntryBeans()
                    .size();

            if (!field.getFieldName().equals(XrayFieldEnum.TEST_RUNS_COUNT.getName())) { // In case the Test Run Count field doesn't exist in the list of fields
                mapping.put(XrayFieldEnum.TEST_RUNS_COUNT.getName(), testRunsCount);
            }
            mapping.put(field.getFieldName(), testRunsCount);
        }

        // This check is independent of the execution branch; an issue matching both would have its
        // Test count written over the execution count under the same keys.
        if (mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
            int testRunsCount;
            if (null != testVersion) {
                // The version bean's ID is resolved to the stored TestVersion of this Test, and
                // runs are then fetched by that object's own ID.
                TestVersion testVersionObject = mappingManagerService.getTestVersionManager()
                        .getTestVersion(testVersion.getId(), issue.getId());
                testRunsCount = mappingManagerService.getTestRunRepository()
                        .getTestRunsByTestVersion(issue.getId(), testVersionObject.getID()).size();
            } else {
                // Without a version, every run of the Test across all versions is counted.
                testRunsCount = mappingManagerService.getTestRunExportService()
                        .getTestRunsFromTest(issue, TestRunEntryBeanBuilder.ALL).size();
            }

            if (!field.getFieldName().equals(XrayFieldEnum.TEST_RUNS_COUNT.getName())) { // In case the Test Run Count field doesn't exist in the list of fields
                mapping.put(XrayFieldEnum.TEST_RUNS_COUNT.getName(), testRunsCount);
            }
            mapping.put(field.getFieldName(), testRunsCount);
        }
        // Empty when the issue is neither an execution nor a Test.
        return mapping;
    }
}
