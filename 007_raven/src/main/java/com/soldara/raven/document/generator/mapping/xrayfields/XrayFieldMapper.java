/*
 * Builds the Xray part of a document's data for one issue by sending each requested field to the
 * mapper for its XrayFieldEnum constant and merging the maps they return. The constant comes from
 * the field's processing name, while the mappers receive the field's display name, its children or
 * the whole field, depending on the case. The contextParameters given at construction reach only
 * TestMapper and TestFolderMapper. Names not in the enum, and constants without a case, give no
 * entries.
 */
package com.soldara.raven.document.generator.mapping.xrayfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.PreConditionsHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.OverallExecutionStatusMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.TestSetStatusMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.PreConditionMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestExecutionMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestPlanMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestRunMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestSetMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestStepMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.TestVersionMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestExecutionCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestFolderMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestPlanCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestRunCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestScenarioMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestSetCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestStepsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestVersionsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestsCountMapper;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class XrayFieldMapper extends MultiFieldMapper implements FieldMapper {

  /**
   * Passed unchanged to TestMapper for TESTS and TEST_RUN_STATUS, and to TestFolderMapper for
   * FOLDER.
   */
  private final Map<String, Object> contextParameters;

  public XrayFieldMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService, final Map<String, Object> contextParameters) {
    super(issue, fields, mappingManagerService);
    this.contextParameters = contextParameters;
  }

  @Override
  public Map<String, Object> getMapping() {
    // When two fields produce the same key, the merge keeps the value from the field streamed
    // first and drops the later one instead of failing.
    return fields.stream()
        .flatMap(field -> getField(field).entrySet().stream())
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
            (a, b) -> a));
  }

  private Map<String, Object> getField(final MappingField field) {
    // The lookup uses the processing name, matched exactly as in XrayFieldEnum.getByName. The keys
    // in the result come from the delegated mappers or from getFieldName.
    return XrayFieldEnum.getByName(field.getProcessingFieldName())
        .<Map<String, Object>>map(xrayFieldEnum -> {
          switch (xrayFieldEnum) {
            case PRE_CONDITIONS:
              // The issue's preconditions are fetched here through PreConditionsHelper and handed
              // to the mapper together with the field's children.
              final List testPreCondtions = PreConditionsHelper.getTestPreCondtions(mappingManagerService, issue);
              return new PreConditionMapper(issue, field.getChildren(), mappingManagerService, testPreCondtions).getMapping();
            case TEST_PLANS:
              return new TestPlanMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_RUNS:
              return new TestRunMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TESTS:
              return new TestMapper(issue, field.getChildren(), mappingManagerService, contextParameters).getMapping();
            case TEST_RUN_STATUS:
              // Unlike TESTS, this case wraps the status field itself in a one-element set and
              // gives it to TestMapper in place of children, so TestMapper sees TestRunStatus as
              // one of its fields.
              Set<MappingField> testRunStatusField = new HashSet<>();
              testRunStatusField.add(field);
              return new TestMapper(issue, testRunStatusField, mappingManagerService, contextParameters).getMapping();
            case TEST_EXECUTIONS:
              return new TestExecutionMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_SETS:
              return new TestSetMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_STEPS:
              return new TestStepMapper(issue, null, field.getChildren(), mappingManagerService).getMapping();
            case TEST_VERSIONS:
              return new TestVersionMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            // These constants hold i18n keys as names, so this case is reached only when the
            // processing name is the key itself; the output key is the display name from
            // getFieldName.
            case OVERALL_EXECUTION_STATUS:
              return new OverallExecutionStatusMapper(issue, field.getFieldName(), field.getChildren(), mappingManagerService).getMapping();
            case TEST_SETS_STATUS:
              return new TestSetStatusMapper(issue, field.getFieldName(), field.getChildren(), mappingManagerService).getMapping();
            // The count mappers take different inputs. The steps, versions, preconditions and test
            // runs count mappers take the whole field, while the plans, tests and executions count
            // mappers take only its children.
            case TEST_STEPS_COUNT:
              return new TestStepsCountMapper(issue, null, field, mappingManagerService).getMapping();
            case TEST_VERSIONS_COUNT:
              return new TestVersionsCountMapper(issue, field, mappingManagerService).getMapping();
            case PRE_CONDITIONS_COUNT:
              return new PreConditionsCountMapper(issue, field, mappingManagerService).getMapping();
            case TEST_PLANS_COUNT:
              return new TestPlanCountMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_RUNS_COUNT:
              return new TestRunCountMapper(issue, field, mappingManagerService).getMapping();
            case TESTS_COUNT:
              return new TestsCountMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_EXECUTIONS_COUNT:
              return new TestExecutionCountMapper(issue, field.getChildren(), mappingManagerService).getMapping();
            case TEST_SETS_COUNT:
              // Receives neither the field nor its children, so the requested field plays no part
              // in its input.
              return new TestSetCountMapper(issue, mappingManagerService).getMapping();
            case SCENARIO:
            // Both scenario spellings go to the same mapper, which receives the whole field.
            case SCENARIO_TYPE:
              return new TestScenarioMapper(issue, field, mappingManagerService).getMapping();
            case FOLDER:
              return new TestFolderMapper(issue, field.getChildren(), mappingManagerService, contextParameters).getMapping();
            case TEST_REPOSITORY_PATH:
              CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH);
              // If no custom field is found the value is "", and a null stored value also becomes
              // "" below, so Collectors.toMap in getMapping, which rejects null values, never
              // receives one.
              final Object value = Objects.nonNull(customField) ? customField.getValue(issue) : "";
              return Collections.singletonMap(field.getFieldName(), Objects.nonNull(value) ? value : "");
            // Reached only by PRECONDITION, the one constant with no case above; like an unknown
            // name, it gives an empty map.
            default:
              return Collections.emptyMap();
          }
        }).orElse(Collections.emptyMap());
  }
}
