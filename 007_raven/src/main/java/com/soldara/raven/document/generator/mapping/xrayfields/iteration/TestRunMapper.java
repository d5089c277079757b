/*
 * Builds the document-generation value map for the test runs of an issue: the runs of a test
 * execution, or the runs of a test, optionally limited to one test version. getMapping picks the
 * runs and sorts them by rank. It loads an export bean for each run and passes each run, with its
 * index, to processTestRunFields. That method splits the requested fields into run fields, which
 * getField resolves, and the remaining fields, which are mapped on the run's test issue. getField
 * turns one field into entries through a large switch, delegates nested fields to other mappers,
 * and falls back to the run's custom field values. isDataDriven and getIterationsCount decide,
 * from dataset mementos or dataset counts, whether a run has more than one iteration, and that
 * result gates several cases.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.AttachmentHelper;
import com.soldara.raven.document.generator.mapping.helper.DatasetHelper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.helper.PreConditionsHelper;
import com.soldara.raven.document.generator.mapping.helper.TestRunHelper;
import com.soldara.raven.document.generator.mapping.helper.TestStepHelper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.ActivityEntriestTestRunMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ImagesMapper;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ParameterCountMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.complex.OverallExecutionStatusMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestRunEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionSimpleMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestSetCountMapper;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.OperationResult;

import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Shares issue, fields and mappingManagerService through MultiFieldMapper; one instance maps every
 * run of one issue, and the optional testVersion decides which runs a test issue contributes.
 */
public class TestRunMapper extends MultiFieldMapper implements FieldMapper {
  /**
   * Null unless the four-argument constructor is used; when set and the issue is a test, only runs
   * of this version are loaded, and it has no effect on test execution issues.
   */
  TestVersionBean testVersion;

  /**
   * Leaves testVersion null, so a test issue maps all of its non-archived runs.
   */
  public TestRunMapper(
      final Issue issue,
      final Set<MappingField> fields,
      final MappingManagerService mappingManagerService) {
    super(issue, fields, mappingManagerService);
  }

  /* filters test run information based on the given test version */
  public TestRunMapper(
      final Issue issue,
      TestVersionBean testVersion,
      final Set<MappingField> fields,
      final MappingManagerService mappingManagerService) {

    super(issue, fields, mappingManagerService);
    // Stored as is; passing null behaves like the three-argument constructor.
    this.testVersion = testVersion;
  }

  /**
   * @return Mapping of Test Runs
   */
  @Override
  public Map<String, Object> getMapping() {
    // Stays empty when the issue is neither a test execution nor a test, so the method then
    // returns an empty map.
    final List<TestRun> testRuns = new ArrayList<>();
    /*if issue is testexec we look for its test runs*/
    final List<Long> ids = new ArrayList<>();
    ids.add(issue.getId());
    // Test execution issues, including the sub-task kind, are checked first, so a test version
    // given to the constructor is ignored for them.
    if (mappingManagerService.getRavenIssueTypeService().isTestExecution(issue)
        || mappingManagerService.getRavenIssueTypeService().isSubTaskTestExecution(issue)) {
      testRuns.addAll(
          mappingManagerService
              .getTestRunRepository()
              .getTestRuns(ids, null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY));
    } else if (null == testVersion
        && mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
      // Without a version, every non-archived run of the test is taken.
      testRuns.addAll(
          mappingManagerService
              .getTestRunRepository()
              .getTestRunsByTestId(issue.getId(), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY));
    } else if (null != testVersion
        && mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
      // With a version, runs are read by test id and version id; unlike the other two branches, no
      // archive filter mode is passed.
      testRuns.addAll(
          mappingManagerService
              .getTestRunRepository()
              .getTestRunsByTestVersion(issue.getId(), testVersion.getId()));
    }

    // Test-run custom fields defined for the issue's project; their names let a requested field
    // count as a run field even when its processing name is no TestRunEnum value.
    final List<CustomFieldBean> customFields = mappingManagerService.getTestRunService().getTestRunCustomFields(issue.getProjectObject()).getResult();

    // For simple test run fields
    final Set<MappingField> testRunFields = fields.stream().filter(field -> TestRunEnum.getByName(field.getProcessingFieldName()).isPresent()||customFields.stream().anyMatch(customField->customField.getName().equals(field.getFieldName()))).collect(Collectors.toSet());
    // Sorting by rank fixes the index each run receives below, so the lowest rank gets index 0;
    // that index feeds the generated keys.
    testRuns.sort(Comparator.comparing(TestRun::getRank));

    // For each test run do
    return IntStream.range(0, testRuns.size()).boxed().flatMap(i -> {
        final TestRun testRun = testRuns.get(i);
        // The export bean is built from the run's test execution issue and test issue, both looked
        // up by id; it supplies the status, users, defects, evidences, keys and attachments read
        // in getField.
        final TestRunEntryBean testRunExportBean =
                mappingManagerService.getTestRunExportService().getTestRun(
                        mappingManagerService.getIssueManager().getIssueObject(testRun.getTestExecIssue()),
                        mappingManagerService.getIssueManager().getIssueObject(testRun.getTestIssueId())
                );


        // For each test run field do
        return processTestRunFields(i,
                mappingManagerService.getIssueManager().getIssueObject(testRunExportBean.getTestKey()),
                testRunFields,
                XrayFieldEnum.TEST_RUNS.getName(),
                testRun,
                testRunExportBean,
                testRuns.size()
        );

    }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Gets the value for a field of the TestRun
   *
   * @param field MappingField
   * @param testRun Test Run
   */
  private Map<String, Object> getField(
      final Issue jiraIssue,
      final TestRun testRun,
      final TestRunEntryBean testRunExportBean,
      final MappingField field) {
    // A field whose processing name is no TestRunEnum value falls through to orElseGet and is read
    // as a run custom field. Cases that set value yield one entry keyed by the field's own name;
    // cases that return early yield the whole map of a nested mapper, whose keys that mapper
    // chooses.
    return TestRunEnum.getByName(field.getProcessingFieldName())
        .<Map<String, Object>>map(
            f -> {
              Object value;

              switch (f) {
                case EXECUTION_STATUS:
                  // A run with no status maps to an empty string instead of failing.
                  value =
                      Optional.ofNullable(testRunExportBean.getStatus())
                          .map(TestRunStatusBean::getName)
                          .orElse("");
                  break;
                case ASSIGNEE_ID:
                case ASSIGNEE:
                  // getApplicationUser may return null for an unknown or blank key; that null is
                  // handed to UserPickerMapper as is, for both assignee cases.
                  final ApplicationUser assignee = getApplicationUser(testRunExportBean.getAssigneeKey());
                  return new UserPickerMapper(
                          assignee, field.getFieldName(), mappingManagerService)
                      .getMapping();
                case RANK:
                  value = testRun.getRank();
                  break;
                case EXECUTED_BY:
                  final ApplicationUser execBy = getApplicationUser(testRunExportBean.getExecByKey());
                  return new UserPickerMapper(execBy, field.getFieldName(), mappingManagerService)
                      .getMapping();

                case STARTED_ON:
                  // The start timestamp is shifted into the logged-in user's time zone and
                  // rendered with ZonedDateTime.toString; a run that was never started gives an
                  // empty string.
                  value =
                      Optional.ofNullable(testRun.getStartDate())
                          .map(
                              date ->
                                  MappingHelper.convertDateToUserTimezone(
                                      date.getTime(),
                                      mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(),
                                      mappingManagerService.getTimeZoneManager()))
                          .map(ZonedDateTime::toString)
                          .orElse("");

                  break;
                case FINISHED_ON:
                  // Same conversion as STARTED_ON, applied to the finish date.
                  value =
                      Optional.ofNullable(testRun.getFinishDate())
                          .map(
                              date ->
                                  MappingHelper.convertDateToUserTimezone(
                                      date.getTime(),
                                      mappingManagerService.getJiraAuthenticationContext().getLoggedInUser(),
                                      mappingManagerService.getTimeZoneManager()))
                          .map(ZonedDateTime::toString)
                          .orElse("");
                  break;
                case COMMENT:
                  value = Optional.ofNullable(testRun.getComment()).orElse("");
                  break;
                case EXECUTION_DEFECTS_COUNT:
                  // The count stays numeric, and a null defect list counts as 0, as in the other
                  // counts read from the export bean.
                  value =
                      Optional.ofNullable(testRunExportBean.getExecutionDefectKeys())
                          .map(List::size)
                          .orElse(0);
                  break;
                case EXECUTION_DEFECTS:
                  // Child fields are mapped against this.issue and the export bean, not against
                  // the run's test issue.
                  return new ExecutionDefectsMapper(
                          this.issue,
                          testRunExportBean,
                          field.getChildren(),
                          mappingManagerService)
                      .getMapping();
                case EXECUTION_EVIDENCES_COUNT:
                  value =
                      Optional.ofNullable(testRunExportBean.getExecutionEvidences())
                          .map(List::size)
                          .orElse(0);
                  break;
                case EXECUTION_EVIDENCES:
                  return new ExecutionEvidencesMapper(
                          this.issue,
                          testRunExportBean,
                          field.getChildren(),
                          mappingManagerService)
                      .getMapping();
                case TEST_EXECUTION:
                  // The execution issue's child fields are mapped by FieldMapperFactory, and each
                  // key is prefixed with the TEST_EXECUTION name and a dot, which keeps them apart
                  // from the run's own keys.
                  return FieldMapperFactory.getMapping(
                          mappingManagerService
                              .getIssueManager()
                              .getIssueObject(testRun.getTestExecIssue()),
                          field.getChildren(),
                          mappingManagerService)
                      .entrySet().stream()
                      .collect(
                          Collectors.toMap(
                              entry ->
                                  TestRunEnum.TEST_EXECUTION.getName() + '.' + entry.getKey(),
                              Map.Entry::getValue));
                case TEST_STEPS:
                  // Step details are mapped only for runs with at most one iteration; data-driven
                  // runs give an empty map here and reach their steps through ITERATIONS.
                  if (!isDataDriven(testRun)) {
                    return getTestStepIterationField(
                        field.getChildren(), testRunExportBean, testRun);
                  }
                  return Collections.emptyMap();
                case TEST_STEPS_COUNT:
                  value = TestRunHelper.getStepCount(testRun, mappingManagerService);
                  break;
                case TEST_STEPS_DEFECTS_COUNT:
                  value =
                      Optional.ofNullable(testRunExportBean.getTestStepDefects())
                          .map(List::size)
                          .orElse(0);
                  break;
                case PRECONDITION:
                  // Looked up by the run's test key, so PreConditionSimpleMapper receives the test
                  // issue of the run.
                  final MutableIssue precondition =
                      mappingManagerService
                          .getIssueManager()
                          .getIssueByCurrentKey(testRunExportBean.getTestKey());
                  return new PreConditionSimpleMapper(
                          precondition, field.getChildren(), mappingManagerService)
                      .getMapping();
                case PRE_CONDITIONS:
                  if (!isDataDriven(testRun)) {

                    // Preconditions as recorded for this run, resolved against jiraIssue, the
                    // run's test.
                    final List<PreConditionMementoBean> parameters = PreConditionsHelper.getPreConditions(testRun,
                            mappingManagerService, jiraIssue);
                    // the dataset of the first iteration, when there is one
                    DatasetIteration datasetIteration = null;
                    // Only the first iteration is consulted; with no iterations, datasetIteration
                    // stays null and PreConditionMapper receives null.
                    final List<TestRunIteration> testRunIterations = mappingManagerService.getDatasetMementoManager().getIterations(testRun.getID());
                    if (!testRunIterations.isEmpty()) {
                      final TestRunIteration testRunIteration = testRunIterations.get(0);
                      datasetIteration = mappingManagerService.getDatasetMementoManager().getDatasetIteration(testRun.getID(), testRunIteration);
                    }
                    final MutableIssue preconditionIssue = mappingManagerService.getIssueManager().getIssueByCurrentKey(testRunExportBean.getTestKey());

                    return new PreConditionMapper(
                            preconditionIssue,
                            field.getChildren(),
                            datasetIteration,
                            testRun,
                            mappingManagerService,
                            parameters)
                            .getMapping();
                  }
                  return Collections.emptyMap();
                case PRE_CONDITIONS_COUNT:
                  if (!isDataDriven(testRun)) {
                    // if the test run is already in progress, the count value will come from
                    // mementos which hold the sequence of preconditions that were in place
                    // at the time of executing the test case
                    return null != testRun && null != testRun.getStartDate()
                        ? getPreConditionMementoResultsMapping(testRunExportBean, field, testRun)
                        : getPreConditionIssueMapping(testRunExportBean, field);
                  }
                  return Collections.emptyMap();
                case CUCUMBER_SCENARIO:
                  // The Cucumber steps, and the generic path below, come from the memento stored
                  // on the run; a run without a memento maps to an empty string.
                  value = Optional.ofNullable(testRun.getTestMemento()).map(
                          TestMemento::getCucumberSteps).orElse("");
                  break;
                case GENERIC_TEST_DEFINITION:
                  value = Optional.ofNullable(testRun.getTestMemento())
                          .map(TestMemento::getGenericPath).orElse("");
                  break;
                case REQUIREMENTS_COUNT:
                  value =
                      Optional.ofNullable(testRunExportBean.getRequirementKeys())
                          .map(List::size)
                          .orElse(0);
                  break;
                case REQUIREMENTS:
                  // Expects a non-null key list, whereas REQUIREMENTS_COUNT treats a null list as
                  // 0.
                  return getRequirements(testRunExportBean.getRequirementKeys(), field);
                case TEST_SET:
                  // Test sets and their count are taken from jiraIssue, the run's test, not from
                  // the run itself.
                  return new TestSetMapper(jiraIssue, field.getChildren(), mappingManagerService)
                      .getMapping();
                case TEST_SET_COUNT:
                  return new TestSetCountMapper(jiraIssue, mappingManagerService).getMapping();
                case FIX_VERSIONS:
                  // Fix versions are joined with a comma and a space: two versions A and B give
                  // "A, B", and an empty list gives an empty string.
                  value = Optional.of(String.join(", ", testRunExportBean.getFixVersions()))
                          .orElse("");
                  break;
                case ACTIVITY_ENTRIES_COUNT:
                  // Counts the entries the activity manager returns for this run, called with the
                  // argument 0.
                  value =
                      mappingManagerService.getTestRunActivityManager().getActivityEntries(testRun, 0).size();
                  break;
                case ACTIVITY_ENTRIES:
                  return new ActivityEntriestTestRunMapper(
                          this.issue, testRun, field.getChildren(), mappingManagerService)
                      .getMapping();
                case IS_DATA_DRIVEN:
                  value = isDataDriven(testRun);
                  break;
                case ITERATION_OVERALL_EXECUTION_STATUS:
                  if (isDataDriven(testRun)) {
                    // Only data-driven runs get an overall status; the count passed in is the same
                    // value ITERATIONS_COUNT reports.
                    return new OverallExecutionStatusMapper(
                            this.issue,
                            testRun,
                            field.getFieldName(),
                            field.getChildren(),
                                getIterationsCount(testRun),
                            mappingManagerService)
                        .getMapping();
                  }
                  return Collections.emptyMap();
                case ITERATIONS:
                  if (isDataDriven(testRun)) {
                    // Step statuses of the run and the images of jiraIssue are gathered here and
                    // handed to IterationsMapper together with the export bean.
                    final Map testStepStatusMapping =
                            TestStepHelper.getSteps(testRun, jiraIssue, mappingManagerService);
                    final List attachments = AttachmentHelper.getImages(jiraIssue, mappingManagerService);
                    return new IterationsMapper(
                            jiraIssue,
                            testRun,
                            field.getChildren(), mappingManagerService,
                            testRunExportBean,
                            testStepStatusMapping,
                            attachments)
                        .getMapping();
                  }
                  return Collections.emptyMap();
                case ITERATIONS_COUNT:
                  // A run with exactly one iteration reports 0, in line with isDataDriven, which
                  // treats such a run as not data-driven.
                  value =  getIterationsCount(testRun);
                  break;
                case IMAGES:
                  // Attachments and execution evidences are merged into one list for ImagesMapper;
                  // only its "Images" entry is kept, or an empty string when that entry is absent.
                  final List attach = new ArrayList<>(
                          testRunExportBean.getAttachmentBeans());
                  attach.addAll(testRunExportBean.getExecutionEvidences());

                  value =
                      Optional.ofNullable(
                              new ImagesMapper(
                                      this.issue, field, mappingManagerService, attach)
                                  .getMapping()
                                  .get("Images"))
                          .orElse("");

                  break;
                case PARAMETERS:
                  // The flat text form is used only for non-data-driven runs with no child fields;
                  // in any other case control reaches the ParametersMapper return below, because
                  // the break sits inside this if.
                  if (!isDataDriven(testRun)
                      && field.getChildren().isEmpty()) {

                    // A started run reads the parameters stored in the dataset memento; for
                    // example, parameters a=1 and b=2 give "a = 1,b = 2".
                    if (Objects.nonNull(testRun.getStartDate())) {
                      final List<DatasetParameter> datasetParameters = mappingManagerService
                              .getDatasetMementoManager()
                              .getParameters(testRun.getID());
                      value = datasetParameters.stream().map(datasetParameter -> datasetParameter.getName() + " = " + datasetParameter.getValue()).collect(Collectors.joining(","));
                    } else {
                      final List<DatasetIteration> datasetIterations = DatasetHelper.getParameters(
                              mappingManagerService, testRun).values()
                              .stream().map(params -> new DatasetIteration(0L,
                                      testRun.getID(),
                                      NativeTestRunStatus.TODO,
                                      params))
                              .collect(Collectors.toList());
                      value = !datasetIterations.isEmpty()
                              ? datasetIterations.get(0)
                              .getParameters().stream()
                              .map(datasetParameter -> datasetParameter.getName() + " = "
                                      + datasetParameter.getValue()).collect(Collectors.joining(",")) : "";
                    }

                    break;
                  }
                    return new com.soldara.raven.document.generator.mapping.issuefield.iteration
                  .ParametersMapper(
                          this.issue, testRun, field.getChildren(), mappingManagerService,
                              testRunExportBean)
                      .getMapping();
                case PARAMETERS_COUNT:
                    // The count mapping is delegated whether or not the run is data-driven.
                    return new ParameterCountMapper(this.issue, field, mappingManagerService,
                            testRun, testRunExportBean).getMapping();
                case TEST_VERSION_NAME:
                  // Each test version case looks the version up again by the run's version id and
                  // jiraIssue. The default and archived cases map a missing version to false,
                  // while the name, id, rank and date cases call the result directly.
                  value = Optional.ofNullable(mappingManagerService.getTestVersionManager()
                          .getTestVersion(testRun.getTestVersionId(),jiraIssue).getName()).orElse("");
                  break;
                case TEST_VERSION_ID:
                  value = mappingManagerService.getTestVersionManager()
                          .getTestVersion(testRun.getTestVersionId(),jiraIssue).getID();
                  break;
                case TEST_VERSION_RANK:
                  value = mappingManagerService.getTestVersionManager()
                          .getTestVersion(testRun.getTestVersionId(),jiraIssue).getRank();
                  break;
                case TEST_VERSION_CREATED:
                  value = mappingManagerService.getTestVersionManager()
                          .getTestVersion(testRun.getTestVersionId(),jiraIssue).getCreatedDate();
                  break;
                case TEST_VERSION_UPDATED:
                  value = mappingManagerService.getTestVersionManager()
                          .getTestVersion(testRun.getTestVersionId(),jiraIssue).getUpdatedDate();
                  break;
                case TEST_VERSION_AUTHOR:
                  // The creator key goes through getApplicationUser, so an unknown or blank-keyed
                  // creator gives an empty name here, 0L as id and an empty email below.
                  value = Optional.ofNullable(getUser(mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), jiraIssue))).map(ApplicationUser::getUsername).orElse("");
                  break;
                case TEST_VERSION_AUTHOR_ID:
                  value = Optional.ofNullable(getUser(mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), jiraIssue))).map(ApplicationUser::getId).orElse(0L);
                  break;
                case TEST_VERSION_AUTHOR_EMAIL_ADDRESS:
                  value = Optional.ofNullable(
                          getUser(mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), jiraIssue)))
                          .map(ApplicationUser::getEmailAddress).orElse("");
                  break;
                case TEST_VERSION_DEFAULT:
                  value = Optional.ofNullable(
                          mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), jiraIssue))
                          .map(TestVersion::getIsDefault).orElse(false);
                  break;
                case TEST_VERSION_ARCHIVED:
                  value = Optional.ofNullable(
                          mappingManagerService.getTestVersionManager().getTestVersion(testRun.getTestVersionId(), jiraIssue))
                          .map(TestVersion::getIsArchived).orElse(false);
                  break;
                  case TEST_TYPE:
                  // The name of the kind that the run manager reports for this run.
                  value = mappingManagerService.getTestRunManager().getTestKind(testRun).getName();
                  break;
                case ELAPSED_TIME:
                  final TestRunManager testRunManager = mappingManagerService.getTestRunManager();
                  // A null elapsed time, or the formatted value "-", becomes an empty string.
                  value =
                          Optional.ofNullable(testRunManager.getElapsedTime(testRun))
                                  .map(testRunManager::formatDuration)
                                  .filter(this::hasElapsedTime)
                                  .orElse("");
                  break;
                default:
                  // Enum values not handled above produce no entries.
                  return Collections.emptyMap();
              }

              return Collections.<String, Object>singletonMap(field.getFieldName(), value);
            })
        .orElseGet(() -> getCustomFieldValue(testRun, field));
  }

  /**
   * Resolves the version's creator key into a user; the version passed in must be non-null.
   */
  private ApplicationUser getUser(TestVersion version) {
    return getApplicationUser(version.getCreator());
  }

  /**
   * Counts preconditions from the test issue found by the export bean's test key; used for runs
   * that have no start date.
   */
  private Map<String, Object> getPreConditionIssueMapping(
      TestRunEntryBean testRunExportBean, MappingField field) {
    return new PreConditionsCountMapper(
            mappingManagerService
                .getIssueManager()
                .getIssueByCurrentKey(testRunExportBean.getTestKey()),
            field,
            mappingManagerService)
        .getMapping();
  }

  /**
   * Same count mapper, also given the run, so a started run can be counted from what was recorded
   * for it.
   */
  private Map<String, Object> getPreConditionMementoResultsMapping(
      TestRunEntryBean testRunExportBean, MappingField field, TestRun testRun) {
    return new PreConditionsCountMapper(
            mappingManagerService
                .getIssueManager()
                .getIssueByCurrentKey(testRunExportBean.getTestKey()),
            field,
            mappingManagerService,
            testRun)
        .getMapping();
  }

  /**
   * A test issue maps steps against itself; for any other issue, such as a test execution, the
   * run's test is looked up by key, so the steps come from the test that owns them.
   */
  private Map<String, Object> getTestStepIterationField(
      final Set<MappingField> fields,
      final TestRunEntryBean testRunExportBean,
      final TestRun testRun) {

    if (this.mappingManagerService.getRavenIssueTypeService().isTest(this.issue)) {
      final Map testRunStepsMapping =
              TestStepHelper.getSteps(testRun, this.issue, mappingManagerService);
      return new TestStepMapper(
              this.issue, fields, testRunExportBean, testRun, mappingManagerService, testRunStepsMapping)
          .getMapping();
    } else {
      final MutableIssue issue =
          mappingManagerService
              .getIssueManager()
              .getIssueByCurrentKey(testRunExportBean.getTestKey());
      final Map testRunStepsMapping =
              TestStepHelper.getSteps(testRun, issue, mappingManagerService);
      return new TestStepMapper(
              issue, fields, testRunExportBean, testRun, mappingManagerService, testRunStepsMapping)
          .getMapping();
    }
  }

  /**
   * A started run is judged by the memento iteration count, an unstarted run by the dataset
   * manager's count for the run's TEST_RUN key. More than one iteration means data-driven, and a
   * missing count entry means false; counts of 1 and 2 give false and true.
   */
  private boolean isDataDriven(final TestRun testRun) {

      if (Objects.nonNull(testRun.getStartDate())) {

          return mappingManagerService
                  .getDatasetMementoManager()
                  .getIterationCount(testRun)
                  > 1;
      } else {
          return mappingManagerService
                  .getDatasetManager().getIterationCounts(Collections.singleton(DatasetKey.of(
                          testRun.getID(), DatasetEntityType.TEST_RUN)
                  )).forKey(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN))
                  .map(iterationCount -> iterationCount.getCount() > 1)
                  .orElse(false);
      }
  }
  /**
   * The memento count takes precedence when positive, so 3 gives 3 and 1 gives 0. Only at 0 or
   * below is the dataset manager asked, where 1 or a missing entry again gives 0. Unlike
   * isDataDriven, this method does not look at the start date.
   */
  private int getIterationsCount(final TestRun testRun) {
      // a single iteration is not counted as a data-driven run
      int iterationsCount = mappingManagerService
              .getDatasetMementoManager()
              .getIterationCount(testRun);

      if (iterationsCount > 1) {
          return iterationsCount;
      } else if (iterationsCount == 1) {
          return 0;
      } else {
          iterationsCount = mappingManagerService.getDatasetManager().getIterationCounts(Collections.singleton(DatasetKey.of(
                          testRun.getID(), DatasetEntityType.TEST_RUN)
                  )).forKey(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN))
                  .map(DatasetIterationCount::getCount)
                  .orElse(0);
          return iterationsCount > 1 ? iterationsCount : 0;
      }
  }

  /**
   * Reads all field values of the run and keeps the one whose custom field name equals the mapping
   * field name, whose type then turns it into property entries. A failed lookup or no match gives
   * an empty map, and findAny may pick any of several equally named fields.
   */
  private Map<String, Object> getCustomFieldValue(
      final TestRun testRun, final MappingField mappingField) {
    final OperationResult<FieldValuesBean> testRunFields =
        mappingManagerService.getRavenFieldService().getRunFieldValues(testRun);
    if (testRunFields.isSuccessful()) {
      return testRunFields
          .mapToOptional()
          .map(FieldValuesBean::getFields)
          .flatMap(
              fields ->
                  fields.stream()
                      .filter(field -> field.getCustomField().getName().equals(mappingField.getFieldName()))
                      .findAny())
          .map(field -> field.getCustomField().getType().toPropertyMap(mappingManagerService.getFieldTypeHelper(), field))
          .orElse(Collections.emptyMap());
    }
    return Collections.emptyMap();
  }

  /**
   * Each requirement key is resolved to an issue and its child fields are mapped with
   * FieldMapperFactory. Keys are rebuilt by MappingHelper.getFormatedIteration from the
   * REQUIREMENTS name, the requirement's index and the child key, so requirements at different
   * positions do not collide.
   */
  private Map<String, Object> getRequirements(List<String> requirementKeys, MappingField field) {
    final List<Issue> issues =
        requirementKeys.stream()
            .map(key -> mappingManagerService.getIssueManager().getIssueObject(key))
            .collect(Collectors.toList());

    return IntStream.range(0, issues.size()).boxed().flatMap(i -> {
        final Issue iss = issues.get(i);
        Map<String, Object> requirementsFields =
            getRequirementsFields(iss, field.getChildren());
        return requirementsFields.entrySet().stream()
            .map(
                et ->
                    new AbstractMap.SimpleEntry<>(
                        MappingHelper.getFormatedIteration(
                            TestRunEnum.REQUIREMENTS.getName(), i, et.getKey()),
                        et.getValue()));
      })
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private Map<String, Object> getRequirementsFields(Issue issue, Set<MappingField> fields) {
    return FieldMapperFactory.getMapping(issue, fields, mappingManagerService);
  }

  /**
   * Performs field mapping and returns a Stream of mapped field entries.
   *
   * @param prefix A text to prefix field names
   * @param testRunFields {@link Set} of {@link MappingField} test run entities to process.
   * @return A {@link Stream} containing the test run fields' mapped entries.
   */
  private Stream<Map.Entry<String, Object>> processTestRunFields(
      final Integer iteratorOne,
      final Issue issue,
      final Set<MappingField> testRunFields,
      final String prefix,
      final TestRun testRun,
      final TestRunEntryBean testRunExportBean,
      final int totalTestRuns) {

    // Requested fields that are not run fields are mapped against the issue passed in, the run's
    // test; this mapping is repeated for every run.
    final Set<MappingField> nonTestRunFields = this.fields.stream().filter(field->!testRunFields.contains(field)).collect(Collectors.toSet());

    // Both groups go through handleFirstLastMappings with the prefix, the run index and the total:
    // the non-run fields as one map, the run fields one at a time together with their getField
    // result.
    return Stream.concat(
            handleFirstLastMappings(prefix,iteratorOne,FieldMapperFactory.getMapping(issue, nonTestRunFields, mappingManagerService),totalTestRuns),
            testRunFields.stream()
                    .flatMap(
                            field ->
                                    handleFirstLastMappings(prefix, iteratorOne, field, getField(issue,testRun,testRunExportBean ,field),totalTestRuns)));
  }

  /**
   * A user whose key is empty is treated as absent and null is returned; callers either wrap that
   * null in Optional or pass it on.
   */
  private ApplicationUser getApplicationUser(final String key) {
    final ApplicationUser applicationUser =
        mappingManagerService.getUserManager().getUserByKeyEvenWhenUnknown(key);
    return Objects.nonNull(applicationUser) && !applicationUser.getKey().isEmpty()
        ? applicationUser
        : null;
  }

    /**
     * Only the exact string "-" counts as no elapsed time; any other formatted string, including
     * an empty one, counts as present.
     */
    private boolean hasElapsedTime(final String elapsedTime) {
        return !"-".equals(elapsedTime);
    }
}
