/*
 * Maps tests and test attributes into document fields. A Test Plan, Test Set or Precondition first
 * has its linked tests loaded. Those tests, with the requested fields known to TestMapperEnum and
 * the context parameters, go to the inherited processFields under the TESTS name. A Test issue
 * instead has every requested field mapped on itself. getField dispatches on TestMapperEnum. Most
 * cases delegate to another mapper, often with the field's children. Latest status, run status,
 * the repository path and test count values are built in this class.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.customfields.CustomFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.PreConditionsHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestMapperEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestRunCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestSetCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestStepsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestVersionsCountMapper;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TestMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Read only for the "testPlan" key, whose value names the plan whose run status
     * TEST_RUN_STATUS reports. The map is also forwarded to processFields; it may be null.
     */
    private Map<String, Object> contextParameters;

    public TestMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService, Map<String, Object> contextParameters) {
        super(issue, fields, mappingManagerService);
        this.contextParameters = contextParameters;
    }

    @Override
    public Map<String, Object> getMapping() {
        RavenIssueTypeService ravenIssueTypeService = mappingManagerService.getRavenIssueTypeService();

        // An issue of none of these types and not a Test gets an empty map.
        if(ravenIssueTypeService.isTestPlan(issue) || ravenIssueTypeService.isTestSet(issue) || ravenIssueTypeService.isPreCondition(issue) ) {
            List<Issue> linkedIssues = new ArrayList<>();

            // Tests are loaded for dynamic and regular plans alike, then sorted.
            if (ravenIssueTypeService.isTestPlan(issue)) {
                linkedIssues = mappingManagerService.getRavenIssueLinkManager()
                    .getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTPLAN_TEST);
                mappingManagerService.getTestPlanTestsSortHelper().sortByKey(linkedIssues, issue.getKey());
            }

            if (ravenIssueTypeService.isTestSet(issue)) {
                linkedIssues = mappingManagerService.getRavenIssueLinkManager()
                    .getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTSET_TEST);
            }

            // The checks run in sequence, so if more than one matches, the later assignment
            // replaces the list loaded before it.
            if (ravenIssueTypeService.isPreCondition(issue)) {
                linkedIssues = mappingManagerService.getRavenIssueLinkManager()
                    .getInwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TEST_PRECONDITION);
            }

            Set<MappingField> processFields = fields.stream()
                .filter(field -> TestMapperEnum.getByName(field.getProcessingFieldName()).isPresent())
                .collect(Collectors.toSet());
            // Collectors.toMap throws IllegalStateException if two produced entries share a key.
            return super.processFields(linkedIssues, processFields, XrayFieldEnum.TESTS.getName(), this::getField, contextParameters)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        } else if(ravenIssueTypeService.isTest(issue)) {
            // For a single Test every field of the set is mapped.
            Map<String, Object> testMapping = new HashMap<>();
            // Here putAll lets a later field silently overwrite an earlier entry with the same
            // key. Fields unknown to TestMapperEnum add nothing.
            fields.forEach(field -> testMapping.putAll(getField(issue, field)));
            return testMapping;
        }
        else {
            return Collections.emptyMap();
        }
    }

    /**
     * The issue parameter is the test being mapped, while this.issue stays the issue the mapper
     * was built for. Several cases depend on which of the two they read.
     */
    private Map<String, Object> getField(Issue issue, MappingField field) {
        return TestMapperEnum.getByName(field.getProcessingFieldName())
                .map(testMapperEnum -> {
                    switch (testMapperEnum) {
                        case LASTEST_STATUS:
                            // Passes the mapper's own issue as the plan and the iterated test as
                            // the subject. On the single-Test path both are the same issue, so the
                            // workflow status is used.
                            return Collections.<String, Object>singletonMap(field.getFieldName(), getLatestTestStatus(this.issue, issue));
                        case TEST_STEPS:
                            return new TestStepMapper(issue, null, field.getChildren(), mappingManagerService).getMapping();
                        case TEST_STEPS_COUNT:
                            return new TestStepsCountMapper(issue, null, field, mappingManagerService).getMapping();
                        case PRE_CONDITIONS_COUNT:
                            return new PreConditionsCountMapper(issue, field, mappingManagerService).getMapping();
                        case PRE_CONDITIONS:
                            // The four-argument constructor leaves testRun null, so each
                            // precondition issue is loaded by key.
                            List<PreConditionMementoBean> preConditionResults = PreConditionsHelper.getTestPreCondtions(mappingManagerService, issue);
                            return new PreConditionMapper(issue, field.getChildren(), mappingManagerService, preConditionResults).getMapping();
                        case TEST_RUNS_COUNT:
                            return new TestRunCountMapper(issue, field, mappingManagerService).getMapping();
                        case TEST_SET_COUNT:
                            return new TestSetCountMapper(issue, mappingManagerService).getMapping();
                        case TEST_RUNS:
                            return new TestRunMapper(issue, field.getChildren(), mappingManagerService).getMapping();
                        case TEST_SET:
                            return new TestSetMapper(issue, field.getChildren(), mappingManagerService).getMapping();
                        case TEST_RUN_STATUS:
                            // Needs both a context map and a non-null "testPlan" value. The
                            // value's toString is used as the plan's current key.
                            if(contextParameters!= null && contextParameters.get("testPlan") != null) {
                                MutableIssue testPlan = mappingManagerService.getIssueManager().getIssueByCurrentKey(contextParameters.get("testPlan").toString());
                                return Collections.<String, Object>singletonMap(field.getFieldName(), mappingManagerService.getTestStatusHelper()
                                    .getTestRunStatus(testPlan, issue).getName());
                            }
                            // Without a plan in context, falls back to the custom field mapper
                            // over this mapper's whole field set rather than the field's children.
                            return new CustomFieldMapper(issue, fields, mappingManagerService).getMapping();
                        case TEST_REPOSITORY_PATH:
                            CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
                            // A missing custom field and a null value both map to an empty string.
                            Object value = Objects.nonNull(customField) ? customField.getValue(issue) : "";
                            value = Objects.nonNull(value) ? value : "";
                            return Collections.<String, Object>singletonMap(field.getFieldName(), value);
                        case TEST_VERSIONS_COUNT:
                            // Both version cases read this.issue, the issue the mapper was built
                            // for, not the iterated test. TEST_VERSIONS passes the whole field
                            // set.
                            return new TestVersionsCountMapper(this.issue, field, mappingManagerService).getMapping();
                        case TEST_VERSIONS:
                            return new TestVersionMapper(this.issue, fields, mappingManagerService).getMapping();
                        default:
                            return Collections.<String, Object>emptyMap();
                    }
                })
                .orElse(Collections.emptyMap());
    }

    /**
     * The first argument is treated as a plan only if it really is a Test Plan. Otherwise the
     * test's own workflow status name is returned, or an empty string when it has no status.
     */
    private String getLatestTestStatus(Issue testPlan, Issue issue) {
        RavenIssueTypeService ravenIssueTypeService = mappingManagerService.getRavenIssueTypeService();
        if (ravenIssueTypeService.isTestPlan(testPlan)) {
            return mappingManagerService.getTestStatusHelper().getLatestStatus(testPlan, issue).getName();
        }
        return Optional.ofNullable(issue.getStatus()).map(IssueConstant::getName).orElse("");
    }
}
