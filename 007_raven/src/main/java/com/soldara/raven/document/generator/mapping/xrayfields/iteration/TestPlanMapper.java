package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestPlanEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestExecutionCountMapper;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Maps Test Plans linked inward through TESTPLAN_TEST, keeping those whose filter the user may
 * access; a plan with no filter is kept.
 */
public class TestPlanMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * @param issue                Issue to be processed
     * @param fields               Set of {@link MappingField} to be handled
     * @param mappingManagerService Services used to fetch data and populate a document
     */
    public TestPlanMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        DynamicTestPlanService dynamicTestPlanService = ComponentAccessor.getOSGiComponentInstanceOfType(DynamicTestPlanService.class);
        // The lambda parameter shadows the issue field, so hasFilterAccess is called on each linked plan
        // and not on the mapped issue.
        List<Issue> linkedIssues = mappingManagerService.getRavenIssueLinkManager()
            .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTPLAN_TEST).stream()
            .filter(issue -> dynamicTestPlanService.hasFilterAccess(issue.getId()))
            .collect(Collectors.toList());
        Set<MappingField> processFields = fields.stream()
            .filter(field -> TestPlanEnum.getByName(field.getProcessingFieldName()).isPresent())
            .collect(Collectors.toSet());
        return super.processFields(linkedIssues, processFields, XrayFieldEnum.TEST_PLANS.getName(), this::getField)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Each branch returns a stream of entries that is collected into one map, so duplicate keys
     * from a nested mapper throw IllegalStateException.
     */
    private Map<String, Object> getField(Issue issue, MappingField field) {
        return TestPlanEnum.getByName(field.getProcessingFieldName())
            .map(testPlanEnum -> {
                switch (testPlanEnum) {
                    case TESTS_COUNT:
                        // This counts outward TESTPLAN_TEST links on the plan; a null list
                        // counts as 0 and is emitted as a string such as "0".
                        int listSize = Optional.ofNullable(
                            mappingManagerService.getRavenIssueLinkManager()
                                .getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTPLAN_TEST))
                            .map(List::size)
                            .orElse(0);
                        String value = String.valueOf(listSize);
                        return Collections.<String, Object>singletonMap(field.getFieldName(), value).entrySet().stream();
                    case TESTS:
                        // Nested tests get an empty context, so their TEST_RUN_STATUS takes the
                        // custom field fallback.
                        return new TestMapper(issue, field.getChildren(), mappingManagerService, Collections.emptyMap()).getMapping().entrySet().stream();
                    case TEST_EXECUTIONS:
                        return new TestExecutionMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
                    case TEST_EXECUTIONS_COUNT:
                        return new TestExecutionCountMapper(issue, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();

                    default:
                        return Stream.<Map.Entry<String, Object>>empty();
                }
            })
            .orElse(Stream.empty())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
