/*
 * Maps the Test Execution issues that link inward to the mapped issue through
 * TESTEXECUTION_TESTPLAN into document fields. getMapping keeps the requested fields known to
 * TestExecutionEnum and hands the linked issues to the inherited processFields under the
 * TEST_EXECUTIONS name. processFields calls getField for each execution and field, and the entries
 * are gathered into one map. getField sends test runs, run counts and overall status to their own
 * mappers. It computes elapsed time itself by summing the execution's unarchived test runs.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.OverallExecutionStatusMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestExecutionEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestRunCountMapper;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TestExecutionMapper extends MultiFieldMapper implements FieldMapper {
    /**
     * @param issue                Issue to be processed
     * @param fields               Set of {@link MappingField} to be handled
     * @param mappingManagerService Services used to fetch data and populate a document
     */
    public TestExecutionMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        List<Issue> linkedIssues = mappingManagerService.getRavenIssueLinkManager()
                .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        Set<MappingField> processFields = fields.stream()
                .filter(field -> TestExecutionEnum.getByName(field.getProcessingFieldName()).isPresent())
                .collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException when two produced entries share a key.
        return super.processFields(linkedIssues, processFields, XrayFieldEnum.TEST_EXECUTIONS.getName(), this::getField)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The issue parameter shadows the field, so every case reads the linked execution and not the
     * mapped issue.
     */
    private Map<String, Object> getField(Issue issue, MappingField field) {
        return TestExecutionEnum.getByName(field.getProcessingFieldName())
                .map(testExecutionEnum -> {
                    switch (testExecutionEnum) {
                        case TEST_RUNS:
                            return new TestRunMapper(issue, field.getChildren(), mappingManagerService).getMapping();
                        case TEST_RUNS_COUNT:
                            return new TestRunCountMapper(issue, field, mappingManagerService).getMapping();
                        case OVERALL_EXECUTION_STATUS:
                            return new OverallExecutionStatusMapper(issue, field.getFieldName(), field.getChildren(), mappingManagerService).getMapping();
                        case ELAPSED_TIME:
                            TestRunManager testRunManager = mappingManagerService.getTestRunManager();
                            // Optional.of never fails on the summed long. If formatDuration
                            // returns null, or returns "-", the field is set to an empty string.
                            String elapsedTime = Optional.of(getTestExecutionElapsedTime(issue, testRunManager))
                                .map(testRunManager::formatDuration)
                                .filter(this::hasElapsedTime)
                                .orElse("");
                            return Collections.<String, Object>singletonMap(field.getFieldName(), elapsedTime);
                        default:
                            return Collections.<String, Object>emptyMap();
                    }
                })
                .orElse(Collections.emptyMap());
    }

    private long getTestExecutionElapsedTime(Issue issue, TestRunManager testRunManager) {
        // Sums the elapsed time of every unarchived test run of the execution; with no runs the
        // sum is 0.
        return mappingManagerService.getTestRunRepository()
            .findTestRuns(Collections.singletonList(issue.getId()), null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY).stream()
            .mapToLong(testRunManager::getElapsedTime)
            .sum();
    }

    private boolean hasElapsedTime(String elapsedTime) {
        // Any formatted value other than exactly "-" counts as a real duration.
        String noElapsedTimeFlag = "-";
        return !noElapsedTimeFlag.equals(elapsedTime);
    }
}
