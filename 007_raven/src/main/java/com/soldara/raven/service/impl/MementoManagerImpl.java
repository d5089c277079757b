/*
 * Keeps a test run's stored snapshots ("mementos") in line with the Jira test issue the run was
 * made from: the test itself, its pre-condition links, its steps or test calls, its dataset
 * iterations and its test-run custom fields. The sync entry points (syncTestRunMemento,
 * validateTestRun, mergeMemento, syncFromIssue) read live data through the managers and write
 * snapshots through the repositories. hasChanges runs the same comparisons but only reports
 * whether any snapshot differs from live data. deleteMemento and resetMemento remove every
 * snapshot kept for a run. When a Cucumber test's run has no dataset of its own, the Examples
 * tables of its definition are turned into dataset rows, and both syncTestRunMemento and
 * hasDatasetChanges build them this same way.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.activity.helper.TestRunCustomFieldActivityLogger;
import com.soldara.raven.beans.MementoBeanFactory;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestMementoBean;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunContext;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.factory.TestRunIterationBeanFactory;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestRunResultRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;
import com.soldara.raven.service.TestStepMergeHelper;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.impl.validation.ValidationMode;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;

import gherkin.ast.Examples;
import gherkin.ast.TableCell;
import gherkin.ast.TableRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own. Every read and write goes through the injected managers and
 * repositories, so all shared state lives in those collaborators and in the TestRun objects passed
 * in.
 */
public class MementoManagerImpl implements MementoManager {

  private static final Logger LOG = LoggerFactory.getLogger(MementoManagerImpl.class);

  private final IssueManager issueManager;
  private final TestRunRepository testRunRepository;
  private final RavenIssueLinkManager issueLinkManager;
  private final TestStepResultRepository testStepResultRepository;
  private final TestExampleResultRepository testExampleResultRepository;
  private final TestRunResultRepository testRunResultRepository;
  private final RavenFieldManager fieldManager;
  private final RavenFieldService fieldService;
  private final TestRunCfMementoRepository testRunCfMementoRepository;
  private final TestRunCustomFieldActivityLogger activityLogger;
  private final TestRunCustomFieldConfigurationService customFieldConfigurationService;
  private final TestStepService testStepService;
  private final GenericDefinitionService genericDefinitionService;
  private final CucumberDefinitionManager cucumberDefinitionManager;
  private final DatasetManager datasetManager;
  private final DatasetMementoManager datasetMementoManager;
  private final TestRunIterationBeanFactory iterationBeanFactory;
  private final TestCallMementoManager testCallMementoManager;
  private final TestStepMergeHelper testStepMergeHelper;
  private final TestVersionManager testVersionManager;
  private final GenericDefinitionManager genericDefinitionManager;
  private final GherkinManager gherkinManager;
  private final OptionsManager optionsManager;

  /**
   * Stores each of the 23 collaborators as given, with no null checks. A null passed here only
   * shows up when a method that uses that collaborator runs.
   */
  public MementoManagerImpl(
      final IssueManager issueManager,
      final TestRunRepository testRunRepository,
      final RavenIssueLinkManager issueLinkManager,
      final TestStepResultRepository testStepResultRepository,
      final TestExampleResultRepository testExampleResultRepository,
      final TestRunResultRepository testRunResultRepository,
      final RavenFieldManager fieldManager,
      final RavenFieldService fieldService,
      final TestRunCfMementoRepository testRunCfMementoRepository,
      final TestRunCustomFieldActivityLogger activityLogger,
      final TestRunCustomFieldConfigurationService customFieldConfigurationService,
      final TestStepService testStepService,
      final GenericDefinitionService genericDefinitionService,
      final CucumberDefinitionManager cucumberDefinitionManager,
      final DatasetManager datasetManager,
      final DatasetMementoManager datasetMementoManager,
      final TestRunIterationBeanFactory iterationBeanFactory,
      final TestCallMementoManager testCallMementoManager,
      final TestStepMergeHelper testStepMergeHelper,
      final TestVersionManager testVersionManager,
      final GenericDefinitionManager genericDefinitionManager,
      final GherkinManager gherkinManager,
      final OptionsManager optionsManager) {
    this.issueManager = issueManager;
    this.testRunRepository = testRunRepository;
    this.issueLinkManager = issueLinkManager;
    this.testStepResultRepository = testStepResultRepository;
    this.testExampleResultRepository = testExampleResultRepository;
    this.testRunResultRepository = testRunResultRepository;
    this.fieldManager = fieldManager;
    this.fieldService = fieldService;
    this.testRunCfMementoRepository = testRunCfMementoRepository;
    this.activityLogger = activityLogger;
    this.customFieldConfigurationService = customFieldConfigurationService;
    this.testStepService = testStepService;
    this.genericDefinitionService = genericDefinitionService;
    this.cucumberDefinitionManager = cucumberDefinitionManager;
    this.datasetManager = datasetManager;
    this.datasetMementoManager = datasetMementoManager;
    this.iterationBeanFactory = iterationBeanFactory;
    this.testCallMementoManager = testCallMementoManager;
    this.testStepMergeHelper = testStepMergeHelper;
    this.testVersionManager = testVersionManager;
    this.genericDefinitionManager = genericDefinitionManager;
    this.gherkinManager = gherkinManager;
    this.optionsManager = optionsManager;
  }

  @Override
  public void syncTestRunMemento(TestRun testRun, TestVersion testVersion, ValidationMode isNew) {
    Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
    // This early return skips every write below, so a run whose test issue is gone keeps whatever
    // snapshots it already had.
    if (testIssue == null || !testIssue.isCreated()) {
      return;
    }

    if (isNew.shouldSyncDataset()) {
      Dataset dataset = datasetManager.getDataset(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN));
      // The Cucumber Examples fallback applies only when the run has no dataset rows of its own.
      // If no definition is found, orElse keeps the empty dataset, and syncDataset still runs with
      // it.
      if (dataset.isEmpty() && testVersionManager.isCucumber(testVersion.getID())) {
        dataset =
            cucumberDefinitionManager
                .getDefinitionOrDefault(testIssue.getId(), testVersion.getID())
                .map(bean -> createDatasetFromValue(bean.getValue(), testRun))
                .orElse(dataset);
      }
      datasetMementoManager.syncDataset(dataset, testRun);
    }

    // saveTestMemento also sets the saved memento on testRun, so anything that reads
    // testRun.getTestMemento() afterwards sees the fresh snapshot.
    saveTestMemento(testRun, testIssue, testVersion);
    syncPreConditions(testRun, testIssue);
    syncCustomFieldMementos(testRun);
  }

  /**
   * A null definition value, or one with no Examples blocks, yields an empty dataset with the
   * EMPTY count. Otherwise the parsed tables become rows and datasetManager counts the iterations.
   * Either way the key is the test issue id with the TEST entity type, not the run id.
   */
  private Dataset createDatasetFromValue(String value, TestRun testRun) {
    return Optional.ofNullable(value)
        .map(gherkinManager::parseExamples)
        .filter(l -> l.size() > 0)
        .map(this::buildExampleIterations)
        .map(l -> new DatasetBean(l, DatasetKey.of(testRun.getTestIssueId(), DatasetEntityType.TEST)))
        .map(d -> new Dataset(datasetManager.countIterations(d), d))
        .orElseGet(
            () ->
                new Dataset(
                    DatasetIterationCount.EMPTY,
                    new DatasetBean(
                        Collections.emptyList(),
                        DatasetKey.of(testRun.getTestIssueId(), DatasetEntityType.TEST))));
  }

  /* Merges the columns of all Examples tables by header name, then pads and re-indexes them */
  private List<DatasetRow> buildExampleIterations(final List<Examples> exampleList) {
    // Example: table one has header |a|b| and 2 body rows, and table two has |b|c| and 1 row, so
    // their offsets are 0 and 2. Column b merges into values with indexes 0, 1 and 2 and takes the
    // definition of its lowest-ranked column. Padding to the highest index, 2, gives column a an
    // empty value at index 2 and column c empty values at indexes 0 and 1. Reindexing then ranks
    // the three columns 0, 1 and 2.
    return reindexIterations(
        padIterationColumns(
            IntStream.range(0, exampleList.size())
                .mapToObj(i -> buildExampleRows(exampleList.get(i), countRowsBefore(exampleList, i)))
                .flatMap(List::stream)
                .collect(Collectors.groupingBy(r -> r.getDefinition().getName(), Collectors.mapping(Function.identity(), Collectors.toList())))
                .values()
                .stream()
                .map(this::mergeIterationGroup)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparingInt(p -> p.getDefinition().getRank()))
                .collect(Collectors.toList())));
  }

  /**
   * After merging, ranks are column positions within each separate table, so several columns can
   * share rank 0. This rebuild keeps each definition's id, name, combinatorial flag, type info and
   * values, but sets the rank to the row's position in the sorted list, which makes the ranks
   * unique and contiguous.
   */
  private List<DatasetRow> reindexIterations(List<DatasetRow> parent) {
    return IntStream.range(0, parent.size())
        .mapToObj(i ->
          new DatasetRow(
                new ParamDefinition(
                    parent.get(i).getDefinition().getId(),
                    parent.get(i).getDefinition().getName(),
                    i,
                    parent.get(i).getDefinition().isCombinatorial(),
                    parent.get(i).getDefinition().getTypeInfo()),
                parent.get(i).getValues())
            )
        .collect(Collectors.toList());
  }

  /**
   * Finds the highest value index across all columns and pads every column up to it, so each
   * column ends up with the same number of iterations. With no values at all, the max is empty and
   * the input list comes back unchanged.
   */
  private List<DatasetRow> padIterationColumns(List<DatasetRow> itList) {
    return itList.stream()
        .map(DatasetRow::getValues)
        .flatMap(List::stream)
        .map(ParamValue::getIndex)
        .max(Comparator.comparingInt((Integer i) -> i))
        .map(longestIndex ->
          itList.stream()
            .map(it ->
              new DatasetRow(it.getDefinition(), padParamRow(it.getValues(), longestIndex)))
            .collect(Collectors.toList()))
        .orElse(itList);
  }

  /**
   * Produces exactly longestIndex + 1 values ordered by index, whatever the input order. Example:
   * for longestIndex 2 and values at indexes 0 and 2, index 1 gets a new empty-string value. When
   * two values share an index, only the first one found is kept.
   */
  private List<ParamValue> padParamRow(List<ParamValue> list, int longestIndex) {
    return IntStream.rangeClosed(0, longestIndex)
        .mapToObj(i -> list.stream()
          .filter(param -> param.getIndex() == i)
          .findFirst()
          .orElseGet(() -> new ParamValue("", i)))
        .collect(Collectors.toList());
  }

  /**
   * Every row in the group has the same header name. The merged row takes the definition, and so
   * the rank, of its lowest-ranked member, and holds all members' values in group order. An empty
   * group gives an empty Optional, which the caller filters out.
   */
  private Optional<DatasetRow> mergeIterationGroup(List<DatasetRow> rows) {
    return rows.stream()
        .min(Comparator.comparingInt(dr -> dr.getDefinition().getRank()))
        .map(iteration -> new DatasetRow(iteration.getDefinition(), flattenParams(rows)));
  }

  /**
   * Simple concatenation is enough here because buildParamBeans already shifted each table's
   * indexes by the rows of the earlier tables, so values from different tables never share an
   * index.
   */
  private List<ParamValue> flattenParams(List<DatasetRow> rows) {
    return rows.stream()
        .map(DatasetRow::getValues)
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  /**
   * Sums the body row counts of all tables before the given one, giving the global row number
   * where that table starts. Example: body sizes 2, 3 and 1 give 0, 2 and 5 for indexes 0, 1 and
   * 2.
   */
  private int countRowsBefore(List<Examples> exampleList, int index) {
    return IntStream.range(0, index)
        .mapToObj(exampleList::get)
        .map(Examples::getTableBody)
        .map(List::size)
        .mapToInt(Integer::intValue)
        .sum();
  }

  /**
   * Makes one row per header cell. A table with no header yields no columns, so its body values
   * are dropped, although its body rows still count toward the offsets of later tables.
   */
  private List<DatasetRow> buildExampleRows(Examples example, int offset) {
    return IntStream.range(0, Optional.ofNullable(example.getTableHeader())
              .map(TableRow::getCells)
              .map(List::size)
              .orElse(0))
      .mapToObj(columnIndex -> new DatasetRow(
          createHeaderParam(example.getTableHeader(), columnIndex),
          buildParamBeans(example.getTableBody(), columnIndex, offset)))
        .collect(Collectors.toList());
  }

  /**
   * The header text becomes the parameter name and the column position becomes its rank. Every
   * Examples column is created as non-combinatorial TEXT, with no id.
   */
  private ParamDefinition createHeaderParam(TableRow row, int columnIndex) {
    return new ParamDefinition(row.getCells().get(columnIndex).getValue(), columnIndex, false, new IssueLinkHelper(ParamType.TEXT));
  }

  /**
   * Each cell's iteration index is its row position plus the offset. Example: with offset 2, body
   * row 0 becomes index 2 and body row 1 becomes index 3.
   */
  private List<ParamValue> buildParamBeans(List<TableRow> raws, int columnIndex, int offset) {
    return IntStream.range(0, raws.size())
      .mapToObj(i -> Pair.of(raws.get(i).getCells(), i))
      .map(p -> Pair.of(cellValue(p.getKey(), columnIndex), p.getRight()))
      .map(p -> new ParamValue(p.getLeft(), p.getRight() + offset))
      .collect(Collectors.toList());
  }

  /**
   * A body row shorter than the header yields an empty string for its missing cells, so ragged
   * Examples tables still parse instead of failing the whole sync.
   */
  private String cellValue(List<TableCell> cells, int index) {
    try {
      return cells.get(index).getValue();
    } catch (IndexOutOfBoundsException ignored) {
      return StringUtils.EMPTY;
    }
  }

  /**
   * Appends one pre-condition memento per outward pre-condition link of the run's test version,
   * using the link's rank. Unlike syncPreConditionsFor, it does not delete existing pre-condition
   * mementos first.
   */
  private void syncPreConditions(TestRun testRun, Issue testIssue) {
    TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    for (TestPreCondLink link :
        issueLinkManager.getOutwardPreCondLinks(testIssue, testVersion.getID())) {
      PreConditionMementoBean preConditionBean =
          MementoBeanFactory.createPreConditionMementoBean(
              issueManager.getIssueObject(link.getTargetIssue()));
      testRunRepository.addPreConditionMemento(testRun.getID(), preConditionBean, link.getRank());
    }
  }

  @Override
  public void refreshMemento(TestRun testRun) {
    validateTestRun(testRun, ValidationMode.DEFAULT);
  }

  @Override
  public TestRunValidationResults validateTestRun(TestRun testRun, ValidationMode isNew) {
    Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
    if (testIssue == null || !testIssue.isCreated()) {
      return TestRunValidationResults.empty();
    }

    TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);

    saveTestMemento(testRun, testIssue, testVersion);

    TestCallValidationResult result = syncTestCalls(testRun, testIssue, testVersion);

    // A failed test-call expansion skips the dataset sync, so no iterations are created for steps
    // that could not be expanded. The failure still reaches the caller through the returned
    // results.
    if (result.isSuccessful() && isNew.shouldSyncDataset()) {
      Dataset dataset = datasetManager.getDataset(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN));
      datasetMementoManager.syncDataset(dataset, testRun);
    }
    syncPreConditionsFor(testIssue, testRun);
    syncCustomFieldMementos(testRun);

    return TestRunValidationResults.of(result);
  }

  /**
   * Builds the snapshot from the live issue, version and run, persists it, and stores the returned
   * entity back on the run object for later steps of the same call.
   */
  private void saveTestMemento(TestRun testRun, Issue testIssue, TestVersion testVersion) {
    TestMementoBean testMementoBean =
        MementoBeanFactory.createTestMementoBean(testIssue, testVersion, testRun);
    testRun.setTestMemento(testRunRepository.saveTestMemento(testRun, testMementoBean));
  }

  @Override
  public void syncPreConditionLinks(final TestRun testExecIssue, final Issue testExecutionIssue) {
    final TestMemento testMemento = testExecIssue.getTestMemento();
    final Optional<TestVersion> maybeTest =
        Optional.of(
            testVersionManager.getTestVersionForIssueId(
                testExecIssue.getTestVersionId(), testExecutionIssue.getId()));
    if (!maybeTest.isPresent()) {
      return;
    }
    final TestMementoBean testMementoBean =
        MementoBeanFactory.createTestMementoBean(
            testExecutionIssue, maybeTest.get(), testExecIssue);

    // A bean with no type maps to NONE's legacy name, which matches neither branch below, so only
    // the final update runs.
    final String type =
        Optional.ofNullable(testMementoBean.getType()).map(TestType::getLegacyName).orElseGet(TestType.NONE::getLegacyName);
    if (TestType.GENERIC.getLegacyName().equals(type)) {
      // The memento is changed only when a definition actually exists. Otherwise the type and
      // definition fields keep their stored values.
      genericDefinitionManager
          .findDefinition(testExecutionIssue, maybeTest.get().getID())
          .ifPresent(
              def -> {
                testMemento.setType(TestType.GENERIC.getLegacyName());
                wipeGenericDefinition(testMemento, testMementoBean);
              });
    } else if (TestType.CUCUMBER.getLegacyName().equals(type)) {
      cucumberDefinitionManager
          .getDefinitionOrDefault(testExecutionIssue.getId(), maybeTest.get().getID())
          .ifPresent(
              def -> {
                testMemento.setType(TestType.CUCUMBER.getLegacyName());
                wipeCucumberDefinition(testMemento, testMementoBean);
              });
    }
    testRunRepository.updateTestMemento(testMemento);
  }

  /**
   * Clearing the Cucumber type and steps leaves the memento holding only the generic definition,
   * so a test that changed from Cucumber to Generic keeps no stale steps.
   */
  private void wipeGenericDefinition(
      final TestMemento testMemento, final TestMementoBean testMementoBean) {
    testMemento.setGenericPath(testMementoBean.getGenericPath());
    testMemento.setSummary(testMementoBean.getSummary());
    testMemento.setCucumberType("");
    testMemento.setCucumberSteps("");
  }

  /**
   * The enum constant's name() is what gets stored as the Cucumber type. The summary is not
   * touched here, unlike in the generic case.
   */
  private void wipeCucumberDefinition(
      final TestMemento testMemento, final TestMementoBean testMementoBean) {
    testMemento.setCucumberType(testMementoBean.getCucumberType().name());
    testMemento.setCucumberSteps(testMementoBean.getCucumberSteps());
    testMemento.setGenericPath("");
  }

  /**
   * If even one step carries a test call, every step goes to the test-call manager and that
   * manager's result is returned, which may be a failure. Otherwise each step gets a plain memento
   * and success is returned.
   */
  private TestCallValidationResult syncTestCalls(
      TestRun testRun, Issue testIssue, TestVersion testVersion) {
    final List<TestStep> testSteps =
        testStepService.getIssueTestSteps(testIssue.getId(), testVersion.getID());

    final boolean hasCalls = testSteps.stream().anyMatch(t -> t.getTestCall() != null);
    if (hasCalls) {
      return testCallMementoManager.expandStepMementos(testRun, testSteps);
    } else {
      testSteps.forEach(ts -> createStepMemento(ts, testRun));
    }

    return TestCallValidationResult.success();
  }

  /**
   * The repository can decline to create a memento. Step field values are saved only for a memento
   * that was actually created, and the Optional is returned so addMissingStep can merge the new
   * step.
   */
  private Optional<TestStepMemento> createStepMemento(TestStep testStep, TestRun testRun) {
    Optional<TestStepMemento> maybeMemento = testStepResultRepository.createStepMemento(testStep, testRun);
    maybeMemento.ifPresent(it -> fieldManager.saveStepMemento(testStep, it));
    return maybeMemento;
  }

  @Override
  public void syncPreConditionsFor(Issue testExecIssue, TestRun testRun) {
    testRunRepository.deletePreConditionMementos(testRun.getID());
    TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testExecIssue);
    issueLinkManager
        .getOutwardPreCondLinks(testExecIssue, testVersion.getID())
        .forEach(link -> syncPreConditionLink(link, testRun));
  }

  private void syncPreConditionLink(RavenIssueLink link, TestRun testRun) {
    final PreConditionMementoBean testMementoBean =
        MementoBeanFactory.createPreConditionMementoBean(
            issueManager.getIssueObject(link.getTargetIssue()));
    testRunRepository.addPreConditionMemento(testRun.getID(), testMementoBean, link.getRank());
  }

  @Override
  public void mergeMemento(Issue testIssue, TestRun testRun) {
    TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    saveTestMemento(testRun, testIssue, testVersion);
    syncPreConditionsFor(testIssue, testRun);
  }

  @Override
  public void mergeCustomFieldMemento(TestRun testRun, Issue testIssue) {
    syncCustomFieldMementos(testRun);
  }

  @Override
  public int countIterationMementos(final int testRunId, final Long iterationId) {
    return testStepResultRepository
        .findByTestRunAndIteration(testRunRepository.findById(testRunId), iterationId)
        .size();
  }

  @Override
  public boolean hasChanges(TestRun testRun, final TestVersion testVersion) {
    return isTestMementoChanged(testRun, testVersion)
        || hasCustomFieldChanges(testRun)
        || hasDatasetChanges(testRun, testVersion);
  }

  /**
   * Uses the same Cucumber Examples fallback as syncTestRunMemento, but finds the issue through
   * the version's entity id. Resolved live rows are flattened into parameters and compared with
   * the stored ones. A different count, or any stored parameter missing from the live list, means
   * changed. Example: live [x=1, x=2] against stored [x=1, x=3] has equal sizes, but x=3 is not
   * live, so the result is true.
   */
  private boolean hasDatasetChanges(TestRun testRun, TestVersion testVersion) {
    Dataset dataset = datasetManager.getDataset(DatasetKey.of(testRun.getID(), DatasetEntityType.TEST_RUN));

    if (dataset.isEmpty() && testVersionManager.isCucumber(testVersion.getID())) {
      Issue issue = issueManager.getIssueObject(testVersion.getEntityId());
      dataset =
          cucumberDefinitionManager
              .getDefinitionOrDefault(issue.getId(), testVersion.getID())
              .map(bean -> this.createDatasetFromValue(bean.getValue(), testRun))
              .orElse(dataset);
    }
    DatasetBean datasetBean = dataset.getDatasetBean();

    List<DatasetParameter> iterations =
        datasetManager.resolve(datasetBean).getRows().stream()
            .map(datasetMementoManager::toParameters)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

    List<DatasetParameter> dbIterations = datasetMementoManager.findParameters(testRun.getID());
    return iterations.size() != dbIterations.size() || !iterations.containsAll(dbIterations);
  }

  private boolean isManualOrGeneric(TestRun testRun, TestVersion testVersion) {
    return resolveKind(testRun, testVersion) == TestType.MANUAL
        || resolveKind(testRun, testVersion) == TestType.GENERIC;
  }

  private TestType resolveKind(TestRun testRun, TestVersion testVersion) {
    if (testRun.getTestMemento() != null) {
      return TestType.getKindByLegacyName(testRun.getTestMemento().getType());
    } else {
      return testVersionManager.getTestType(testVersion.getID());
    }
  }

  private boolean hasCustomFieldChanges(final TestRun testRun) {
    // A null memento list or a missing project is logged as an error and reported as no change, so
    // hasChanges falls through to the dataset check.
    final List<TestRunCfMemento> fieldMementos = testRunCfMementoRepository.getMementos(testRun);
    if (fieldMementos == null) {
      LOG.error(
          "Unable to get the Test Run Custom Field Mementos for Test Run with ID: {}",
          testRun.getID());
      return false;
    }
    Optional<Project> project = getProjectOf(testRun);
    if (!project.isPresent()) {
      LOG.error(
          "Project of the Test Execution of the Test Run with ID {} not found!", testRun.getID());
      return false;
    }

    final List<CustomFieldBean> fieldBeans =
        customFieldConfigurationService.getCustomFields(project.get(), testRun);

    // The loop below walks only the configured fields. This count check, together with the
    // per-field lookup, catches fields that were removed as well as fields that were added.
    if (fieldMementos.size() != fieldBeans.size()) {
      return true;
    }

    for (CustomFieldBean field : fieldBeans) {
      Optional<TestRunCfMemento> memento =
          fieldMementos
              .stream()
              .filter(p -> StringUtils.equals(p.getFieldId(), field.getId()))
              .findFirst();
      if (!memento.isPresent()) {
        return true;
      }
      if (isFieldDifferent(field, memento.get())) {
        return true;
      }
      // Only OPTION-category fields are checked for stored values that no longer exist as options.
      // For other categories, the attribute comparison above is the whole check.
      if (field.getType().getCategory() == CustomFieldCategory.OPTION
          && hasOptionChanges(field, memento.get())) {
        return true;
      }
    }
    return false;
  }

  private boolean hasOptionChanges(CustomFieldBean field, TestRunCfMemento memento) {
    // Any stored value that is no longer an available option of the field counts as a change.
    final List<TestRunCfValue> staleValues = findRemovedOptions(field, memento);
    return CollectionUtils.isNotEmpty(staleValues);
  }

  private List<TestRunCfValue> findRemovedOptions(
      CustomFieldBean field, TestRunCfMemento memento) {
    // Loads the stored values of the memento by its id and keeps the ones whose value is no longer
    // offered by the field.
    final List<TestRunCfValue> values = testRunCfMementoRepository.getValues(memento.getID());
    return filterStaleValues(field, values);
  }

  private List<TestRunCfValue> filterStaleValues(
      CustomFieldBean field, List<TestRunCfValue> values) {
    // If listing the field's options fails, the empty fallback makes every stored value stale.
    // Example: options [High, Low] against stored [High, Medium] leave [Medium].
    List<String> availableValues =
        fieldManager
            .listFieldOptions(field)
            .mapToOptional()
            .orElseGet(Collections::emptyList)
            .stream()
            .map(FieldOptionBean::getValue)
            .collect(Collectors.toList());
    return values
        .stream()
        .filter(op -> !availableValues.contains(op.getValue()))
        .collect(Collectors.toList());
  }

  @NotNull
  private Optional<Project> getProjectOf(final TestRun testRun) {
    // Empty when the run has no Test Execution id, when that issue cannot be loaded, or when the
    // issue has no project, because Optional.map turns a null result into empty.
    return Optional.ofNullable(testRun.getTestExecIssue())
        .map(issueManager::getIssueObject)
        .map(Issue::getProjectObject);
  }

  /**
   * Compares name, type, rank and the required flag with equals. The caller has already matched
   * the field id, and no other attributes are compared.
   */
  private boolean isFieldDifferent(final CustomFieldBean bean, final TestRunCfMemento memento) {
    return !new EqualsBuilder()
        .append(bean.getName(), memento.getName())
        .append(bean.getType(), memento.getType())
        .append(bean.getRank(), memento.getRank())
        .append(bean.getRequired(), memento.getRequired())
        .isEquals();
  }

  private boolean isTestMementoChanged(TestRun testRun, final TestVersion testVersion) {
    // A run without a test memento has nothing to compare against and is reported as unchanged.
    // The same holds when the test issue cannot be loaded.
    final TestMemento testMemento = testRun.getTestMemento();
    if (testMemento == null) {
      return false;
    }

    return Optional.ofNullable(issueManager.getIssueObject(testRun.getTestIssueId()))
            .map(issue -> isTestChanged(issue, testRun, testMemento, testVersion))
            .orElse(Boolean.FALSE);
  }

  private boolean isTestChanged(
      Issue testIssue,
      TestRun testRun,
      TestMemento testMemento,
      final TestVersion testVersion) {
    // Builds a bean from live data and one from the stored memento and compares them, so what
    // counts as a difference depends on TestMementoBean.equals.
    if (!MementoBeanFactory.createTestMementoBean(testIssue, testVersion, testRun)
        .equals(new TestMementoBean(testMemento))) {
      return true;
    }

    // When test-call mementos exist, their change detection decides the result alone, and plain
    // steps and pre-conditions are not checked.
    if (testCallMementoManager.hasTestCallMementos(testRun)) {
      return testCallMementoManager.detectChanges(testRun);
    } else if (areTestStepsChanged(testIssue, testRun)) {
      return true;
    } else return arePreConditionsChanged(testIssue, testRun);
  }

  private boolean arePreConditionsChanged(Issue testIssue, TestRun testRun) {
    final TestVersion maybeTest =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    // Targets that no longer load are dropped, so a deleted pre-condition issue makes the issue
    // count differ from the link count. Example: 3 links with one target gone give 2 issues, and
    // the size check returns true.
    final List<TestPreCondLink> links =
        issueLinkManager.getOutwardPreCondLinks(testIssue, maybeTest.getID());
    final List<Issue> preConditions =
        links
            .stream()
            .map(RavenIssueLink::getTargetIssue)
            .map(issueManager::getIssueObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    final List<PreCondResult> results = testRunRepository.getPreConditionResults(testRun.getID());
    if (preConditions.size() != results.size() || results.size() != links.size()) {
      return true;
    }

    // The link, the issue and the stored result are paired by position, so this relies on the
    // stored results coming back in the same order as the links. The filter and findFirst chain is
    // true as soon as any pair differs.
    return IntStream.range(0, preConditions.size())
        .mapToObj(x -> isPreConditionChanged(preConditions.get(x), results.get(x), links.get(x)))
        .filter(x -> x)
        .findFirst()
        .orElse(Boolean.FALSE);
  }

  private boolean isPreConditionChanged(Issue issue, PreCondResult result, RavenIssueLink link) {
    final PreConditionMementoBean bean = MementoBeanFactory.createPreConditionMementoBean(issue);
    // A rank mismatch is enough on its own. If the stored type has no matching option id, the pair
    // counts as unchanged rather than changed.
    if (result.getRank() != link.getRank()) {
      return true;
    }

    return getPreConditionOptionId(issue, result)
        .map(TestType::forValue)
        .map(
            optionId -> {
              final PreConditionMementoBean resultBean =
                  new PreConditionMementoBean(result, optionId);
              return !bean.equals(resultBean);
            })
        .orElse(false);
  }

  private boolean areTestStepsChanged(Issue testIssue, TestRun testRun) {
    // A different number of steps and step mementos means changed. Otherwise the merge helper
    // checks each memento against its step, and any one reported changed makes the result true.
    final TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    final List<TestStep> steps =
        testStepService.getIssueTestSteps(testIssue, testVersion.getID());
    final List<TestStepMemento> mementos = testStepResultRepository.getStepMementos(testRun.getID());

    if (steps.size() != mementos.size()) {
      return true;
    }

    return mementos.stream().anyMatch(testStepMergeHelper::isChanged);
  }

  @Override
  public Optional<Long> getPreConditionOptionId(Issue issue, PreCondResult result) {
    final Optional<CustomField> maybeCustomField =
        CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.PRECONDITION_TYPE);
    if (!maybeCustomField.isPresent()) {
      LOG.error("Custom Field not found: {}", CustomFieldKey.PRECONDITION_TYPE.getName());
      return Optional.empty();
    }

    final Optional<FieldConfig> config =
        Optional.ofNullable(maybeCustomField.get().getRelevantConfig(issue));
    if (!config.isPresent()) {
      LOG.error(
          "Relevant Config not found for Custom Field: {}", maybeCustomField.get().getName());
      return Optional.empty();
    }

    return optionsManager
        .getOptions(config.get())
        .stream()
        .filter(it -> Objects.equals(it.getValue(), result.getType()))
        .map(Option::getOptionId)
        .filter(Objects::nonNull)
        .findFirst();
  }

  @SuppressWarnings("unused")
  private boolean isGenericDefinitionChanged(final Issue testIssue, final TestRun testRun) {
    final TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    final ServiceResultBean<GenericDefinitionBean> bean =
        genericDefinitionService.getDefinition(testIssue.getId(), testVersion.getID());
    if (!bean.isValid()) {
      return false;
    }
    return !bean.getResult()
        .getValue()
        .equals(TestRunContext.of(testIssue, testRun).getDefinitionValue());
  }

  @Override
  public void resetMemento(TestRun testRun) {
    deleteMemento(testRun);
    fieldService.refreshRunFields(testRun);
  }

  @Override
  public void deleteMemento(TestRun testRun) {
    if (testRun.getTestMemento() != null) {
      testRunRepository.deleteTestMemento(testRun.getID());
      testRun.setTestMemento(null);
    }

    testRunRepository.deletePreConditionMementos(testRun.getID());
    testStepResultRepository.deleteByTestRun(testRun);
    testExampleResultRepository.deleteByTestRun(testRun);
    testRunResultRepository.deleteByTestRun(testRun);
    testCallMementoManager.deleteTestCallMementos(Collections.singleton(testRun.getID()));
    datasetMementoManager.deleteByTestRunIds(Collections.singleton(testRun.getID()));
  }

  @Override
  public TestRunValidationResults syncFromIssue(
      Issue testIssue, TestRun testRun, DatasetBean datasetBean) {
    // Synchronize Custom Fields
    syncCustomFields(testRun);

    // This branch returns early, so neither syncTestStepMementos nor addMissingSteps runs for runs
    // built from test calls.
    if (testCallMementoManager.hasTestCallMementos(testRun)) {
      TestVersion testVersion =
          testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
      List<TestStep> testSteps = testStepService.getIssueTestSteps(testIssue, testVersion.getID());
      TestCallValidationResult testCallValidationResult =
          testCallMementoManager.mergeStepMementos(testRun, testSteps);
      if (testCallValidationResult.isSuccessful()) {
        syncDatasetMementos(testRun, datasetBean);
      }
      return TestRunValidationResults.of(testCallValidationResult);
    }

    // sync dataset
    syncDatasetMementos(testRun, datasetBean);

    // Synchronize test step mementos
    syncTestStepMementos(testRun);

    // Add mementos for steps that have no memento yet
    addMissingSteps(testIssue, testRun);
    return TestRunValidationResults.empty();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void syncDatasetMementos(TestRun testRun, DatasetBean datasetBean) {
    final Map<Integer, List<DatasetParameter>> parametersMap =
        datasetManager.resolve(datasetBean).getRows().stream()
            .map(datasetMementoManager::toParameters)
            .flatMap(Collection::stream)
            .collect(Collectors.groupingBy(DatasetParameter::getIterationIndex));

    List dbData = datasetMementoManager.findIterations(testRun.getID());
    List<TestRunIterationBean> iterations = iterationBeanFactory.create(dbData).getIterations();

    // Collects the values returned by each createIteration call. They are handed to saveIterations
    // only after the orphans are deleted.
    List validDbIterations = new ArrayList<>();

    for (Map.Entry<Integer, List<DatasetParameter>> entry : parametersMap.entrySet()) {
      int iterationIndex = entry.getKey();
      List<DatasetParameter> itParameters = entry.getValue();

      List<TestRunIterationBean> matchedAll = filterMatchingIterations(iterations, itParameters);

      if (CollectionUtils.isEmpty(matchedAll)) {
        /* New dataset run, we need to create new iteration */
        Pair<Integer, ? extends List<?>> newIteration =
            datasetMementoManager.createIteration(testRun, iterationIndex, itParameters);
        validDbIterations.addAll(newIteration.getValue());
      } else if (matchedAll.size() > 1) {
        /* Duplicate iterations, we need to remove them before creating the iteration again */
        datasetMementoManager.deleteIterations(testRun, matchedAll);
        Pair<Integer, ? extends List<?>> newIteration =
            datasetMementoManager.createIteration(testRun, iterationIndex, itParameters);
        validDbIterations.addAll(newIteration.getValue());
      } else {
        /* One iteration matches: if the parameter group is duplicated remove it and create a new
        one, otherwise update the iteration */
        boolean isDuplicate = isGroupDuplicated(itParameters, parametersMap);

        if (isDuplicate) {
          datasetMementoManager.deleteIterations(testRun, matchedAll);
          Pair<Integer, ? extends List<?>> newIteration =
              datasetMementoManager.createIteration(testRun, iterationIndex, itParameters);
          validDbIterations.addAll(newIteration.getValue());
        } else {
          // Renumbering keeps the stored iteration and its recorded results when only the row
          // order of the dataset changed.
          datasetMementoManager.updateIterationIndex(iterationIndex, matchedAll.get(0).getId());
        }
      }
    }

    // Iterations deleted inside the loop matched some group, so they are never orphans and are not
    // deleted twice here.
    List<TestRunIterationBean> orphans =
        iterations.stream()
            .filter(b -> isIterationOrphan(b, parametersMap))
            .collect(Collectors.toList());

    datasetMementoManager.deleteIterations(testRun, orphans);
    datasetMementoManager.saveIterations(testRun.getID(), validDbIterations);
  }

  private boolean isIterationOrphan(final TestRunIterationBean iteration,
                                    final Map<Integer, List<DatasetParameter>> parametersMap) {
    return parametersMap.values().stream()
                    .noneMatch(
                        paramList ->
                            iterationMatches(iteration, paramList));
  }

  private boolean isGroupDuplicated(
                final List<DatasetParameter> itParameters,
                final Map<Integer, List<DatasetParameter>> parametersMap) {
    // Counts the live groups whose every parameter appears in this group. The group itself always
    // counts, so a count above 1 means another group is identical or is a subset of it. Example:
    // groups 0:[x=1] and 1:[x=1] give 2 for each.
    return parametersMap.values().stream()
            .filter(
                dup ->
                    allParamsMatch(dup, itParameters))
            .count()
            > 1;
  }

  /**
   * Direction matters: every parameter of the first list must appear, by name and value, in the
   * second, while extra entries in the second list are allowed.
   */
  private boolean allParamsMatch(final List<DatasetParameter> group, final List<DatasetParameter> all) {
    return group.stream().allMatch(p -> containsParam(p.getName(), p.getValue(), all));
  }

  private List<TestRunIterationBean> filterMatchingIterations(
      final List<TestRunIterationBean> iterations, final List<DatasetParameter> params) {
    return iterations.stream()
        .filter(it -> iterationMatches(it, params))
        .collect(Collectors.toList());
  }

  private boolean iterationMatches(
      final TestRunIterationBean iteration, final List<DatasetParameter> params) {
    return iteration.getParamMementos().stream()
        .allMatch(it -> containsParam(it.getName(), it.getValue(), params));
  }

  private boolean containsParam(
      final String pName, final String pValue, final List<DatasetParameter> values) {
    return values.stream()
        .anyMatch(p -> Objects.equals(pName, p.getName()) && Objects.equals(pValue, p.getValue()));
  }

  @Override
  public List<TestStepMemento> getStepMementos(TestRun testRun) {
    return testStepResultRepository.getStepMementos(testRun.getID());
  }

  @Override
  public int countStepMementos(final TestRun testRun) {
    return testStepResultRepository.countStepMementos(testRun.getID());
  }

  @Override
  public int countStepResults(final int testRunId) {
    return testStepResultRepository.countStepResults(testRunId);
  }

  @Override
  public int countStepResultsFor(final int testRunId, final long stepDefId) {
    return testStepResultRepository.countStepResultsForStep(testRunId, stepDefId);
  }

  @Override
  public Optional<TestStepMemento> findStepMemento(TestRun testRun, final TestStep stepDef) {
    return testStepResultRepository.findStepMemento(testRun.getID(), stepDef.getID());
  }

  @Override
  public List<PreCondResult> getPreConditions(TestRun testRun) {
    return testRunRepository.getPreConditionResults(testRun.getID());
  }

  /**
   * The order matters: values are saved first, then stale option values are deleted, and only then
   * are the memento definitions added or updated against the current configuration.
   */
  private void syncCustomFields(TestRun testRun) {
    syncCustomFieldValues(testRun);
    deleteOutdatedCustomFieldValues(testRun);
    syncCustomFieldMementos(testRun);
  }

  /**
   * With no value beans at all, it returns before anything is saved or logged as an added field.
   */
  private void syncCustomFieldValues(TestRun testRun) {
    final List<CustomFieldValueBean> valueBeans =
        fieldManager
            .getRunFieldValues(testRun)
            .map(FieldValuesBean::getFields)
            .orElse(Collections.emptyList());

    if (CollectionUtils.isEmpty(valueBeans)) {
      LOG.debug(
          "No Test Run Custom Field Value Beans found for test Run with ID: {}", testRun.getID());
      return;
    }

    // The holder pairs the configured fields that have no memento with the stored mementos whose
    // field is no longer configured.
    final DeletedCustomFieldsHolder holder = collectDeletedCustomFields(testRun);

    // Values are saved only for the stored mementos whose field is not among the configured
    // fields, and the configured fields without a memento are logged as added.
    saveCustomFieldValues(testRun, valueBeans, holder.getFieldMementos());
    notifyCustomFields(testRun, holder.getCustomFieldBeans());
  }

  private void notifyCustomFields(TestRun testRun, Collection<CustomFieldBean> fields) {
    activityLogger.logAddedFields(testRun, fields);
  }

  /**
   * For each memento it takes the first value bean with the same field id. Mementos without a
   * value are only logged at debug, and saveRunFields is called even when the collected list is
   * empty.
   */
  private void saveCustomFieldValues(
      TestRun testRun,
      List<CustomFieldValueBean> valueBeans,
      Collection<TestRunCfMemento> fieldMementos) {
    List<CustomFieldValueBean> values = Lists.newArrayListWithExpectedSize(fieldMementos.size());
    for (final TestRunCfMemento memento : fieldMementos) {
      final Optional<CustomFieldValueBean> bean =
          valueBeans
              .stream()
              .filter(
                  fv -> StringUtils.equals(fv.getCustomField().getId(), memento.getFieldId()))
              .findFirst();
      if (bean.isPresent()) {
        values.add(bean.get());
      } else {
        LOG.debug(
            "No Value bean found for Test Run ID '{}' for Custom Field '{}'",
            testRun.getID(),
            memento.getFieldId());
      }
    }

    fieldService.saveRunFields(testRun, values);
  }

  private DeletedCustomFieldsHolder collectDeletedCustomFields(final TestRun testRun) {
    // A missing project gives an empty holder, so the caller saves no values and logs no added
    // fields.
    Optional<Project> project = getProjectOf(testRun);
    if (!project.isPresent()) {
      LOG.error(
          "[getDeletedTestRunCustomFieldMementos] Project of the Test Execution of the Test Run with ID {} not found!",
          testRun.getID());
      return new DeletedCustomFieldsHolder();
    }

    final List<TestRunCfMemento> fieldMementos = testRunCfMementoRepository.getMementos(testRun);
    final List<CustomFieldBean> customFields =
        customFieldConfigurationService.getCustomFields(project.get(), testRun);

    final Set<CustomFieldBean> fieldBeans = findBeansWithoutMemento(fieldMementos, customFields);
    final Set<TestRunCfMemento> mementos = findMementosWithoutBean(fieldMementos, customFields);

    return new DeletedCustomFieldsHolder(fieldBeans, mementos);
  }

  /**
   * Returns the configured fields whose id no memento carries, as an unmodifiable hash set, so the
   * original order is not kept.
   */
  private Set<CustomFieldBean> findBeansWithoutMemento(
      final List<TestRunCfMemento> fieldMementos, final List<CustomFieldBean> customFields) {
    final Set<CustomFieldBean> fieldBeans = Sets.newHashSetWithExpectedSize(fieldMementos.size());
    for (final CustomFieldBean field : customFields) {
      final boolean matches =
          fieldMementos
              .stream()
              .noneMatch(p -> StringUtils.equals(field.getId(), p.getFieldId()));

      if (matches) {
        fieldBeans.add(field);
      }
    }
    return Collections.unmodifiableSet(fieldBeans);
  }

  /**
   * Returns the mirror of findBeansWithoutMemento: stored mementos whose field id matches no
   * configured field.
   */
  private Set<TestRunCfMemento> findMementosWithoutBean(
      final List<TestRunCfMemento> fieldMementos, final List<CustomFieldBean> customFields) {
    final Set<TestRunCfMemento> mementos = Sets.newHashSetWithExpectedSize(fieldMementos.size());
    for (final TestRunCfMemento memento : fieldMementos) {
      final boolean matches =
          customFields
              .stream()
              .noneMatch(p -> StringUtils.equals(p.getId(), memento.getFieldId()));

      if (matches) {
        mementos.add(memento);
      }
    }
    return Collections.unmodifiableSet(mementos);
  }

  /**
   * Only OPTION-category fields that both have a value on the run and a stored memento are
   * cleaned. Every other field is skipped without any deletion.
   */
  private void deleteOutdatedCustomFieldValues(final TestRun testRun) {
    final List<CustomFieldBean> optionFields = getOptionFieldBeans(testRun);
    final List<CustomFieldValueBean> optionFieldValues = getOptionValueBeans(testRun);

    for (final CustomFieldBean jiraField : optionFields) {
      final Optional<CustomFieldValueBean> value =
          optionFieldValues
              .stream()
              .filter(op -> StringUtils.equals(op.getCustomField().getId(), jiraField.getId()))
              .findFirst();
      if (value.isPresent()) {
        testRunCfMementoRepository
            .findByField(testRun, value.get().getCustomField().getId())
            .ifPresent(
                memento ->
                    deleteOutdatedOptions(testRun, jiraField, value.get(), memento));
      }
    }
  }

  private String getFieldName(CustomFieldValueBean value) {
    return value.getCustomField().getName();
  }

  @NotNull
  private List<CustomFieldBean> getOptionFieldBeans(final TestRun testRun) {
    Optional<Project> project = getProjectOf(testRun);
    if (!project.isPresent()) {
      LOG.error(
          "[deleteOutdatedCustomFieldMementoValues] TestExecution project of the Test Run with ID {} not found!",
          testRun.getID());
      return Collections.emptyList();
    }

    return customFieldConfigurationService
        .getCustomFields(project.get(), testRun)
        .stream()
        .filter(c -> c.getType().getCategory() == CustomFieldCategory.OPTION)
        .collect(Collectors.toList());
  }

  @NotNull
  private List<CustomFieldValueBean> getOptionValueBeans(final TestRun testRun) {
    return fieldManager
        .getRunFieldValues(testRun)
        .map(FieldValuesBean::getFields)
        .orElse(Collections.emptyList())
        .stream()
        .filter(v -> v.getCustomField().getType().getCategory() == CustomFieldCategory.OPTION)
        .collect(Collectors.toList());
  }

  private void deleteOutdatedOptions(
      TestRun testRun,
      CustomFieldBean jiraField,
      CustomFieldValueBean value,
      TestRunCfMemento memento) {
    // deleteValues is called even when nothing is stale. The value change is logged only when at
    // least one value was removed.
    final List<TestRunCfValue> customFieldValues =
        testRunCfMementoRepository.getValues(memento.getID());
    final List<TestRunCfValue> stale = filterStaleValues(jiraField, customFieldValues);
    testRunCfMementoRepository.deleteValues(stale);
    if (CollectionUtils.isNotEmpty(stale)) {
      logOptionChanges(testRun, getFieldName(value), customFieldValues, stale);
    }
  }

  private void logOptionChanges(
      TestRun testRun,
      String name,
      List<TestRunCfValue> customFieldValues,
      List<TestRunCfValue> stale) {
    // The previous list is every stored value. The current list drops every value whose text was
    // deleted. Example: stored [A, B, C] with stale [B] logs [A, B, C] changing to [A, C].
    List<String> prev =
        customFieldValues.stream().map(TestRunCfValue::getValue).collect(Collectors.toList());
    List<String> deleted = stale.stream().map(TestRunCfValue::getValue).collect(Collectors.toList());
    List<String> current =
        customFieldValues
            .stream()
            .filter(f -> !deleted.contains(f.getValue()))
            .map(TestRunCfValue::getValue)
            .collect(Collectors.toList());

    activityLogger.logValueChange(testRun, name, prev, current);
  }

  /**
   * Returns early when there are no more steps than mementos. So if one step replaced another and
   * the counts stay equal, no memento is added here.
   */
  private void addMissingSteps(Issue testIssue, TestRun testRun) {
    final TestVersion testVersion =
        testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
    final List<TestStep> testSteps =
        testStepService.getIssueTestSteps(testIssue, testVersion.getID());
    final List<TestStepMemento> stepMementos = testStepResultRepository.getStepMementos(testRun.getID());

    if (testSteps.size() <= stepMementos.size()) {
      return;
    }

    testSteps.forEach(s -> addMissingStep(s, testRun, stepMementos));
  }

  /**
   * The merge helper gets the new memento only when the repository actually created one.
   */
  private void addMissingStep(TestStep ts, TestRun tr, List<TestStepMemento> stepMementos) {
    if (!isStepMissing(ts, stepMementos)) {
      return;
    }

    Optional<TestStepMemento> maybeMemento = createStepMemento(ts, tr);

    if (!maybeMemento.isPresent()) {
      return;
    }

    testStepMergeHelper.mergeNewStep(tr, maybeMemento.get());
  }

  private boolean isStepMissing(TestStep ts, List<TestStepMemento> stepMementos) {
    // A step is missing when no memento points at a step with the same id.
    return stepMementos.stream().noneMatch(p -> p.getTestStep().getID() == ts.getID());
  }

  private void syncTestStepMementos(final TestRun testRun) {
    // Each memento is deleted if its run is set but its step is gone, and otherwise updated. Step
    // results that have lost their step are then deleted one by one.
    testStepResultRepository.getStepMementos(testRun.getID()).forEach(this::syncStepMemento);

    testStepResultRepository
        .findByTestRun(testRun)
        .stream()
        .filter(result -> result.getTestStep() == null)
        .forEach(this::removeStepResult);
  }

  private void syncStepMemento(final TestStepMemento memento) {
    if (memento.getTestRun() != null && memento.getTestStep() == null) {
      testStepResultRepository.deleteStepMemento(memento);
    } else {
      updateStepMemento(memento);
    }
  }

  private void updateStepMemento(final TestStepMemento memento) {
    if (!testStepMergeHelper.isChanged(memento)) {
      return;
    }

    final TestStep step = memento.getTestStep();

    memento.setData(step.getData());
    memento.setStep(step.getStep());
    memento.setExpectedResult(step.getExpectedResult());
    memento.setIndex(step.getIndex());
    testStepResultRepository.updateStepMemento(memento);
    fieldManager.saveMemento(memento);
    testStepResultRepository
        .getStepResults(memento)
        .forEach(
            e -> {
              e.setStatus(NativeTestRunStatus.TODO.getId());
              testStepResultRepository.updateStepResult(e);
            });
  }

  private OperationResult<String> removeStepResult(final TestStepResult result) {
    // Returns success with an empty payload. The caller's forEach discards it.
    testStepResultRepository.deleteStepResult(result.getID());
    return OperationResult.success("");
  }

  private void syncCustomFieldMementos(final TestRun testRun) {
    // Builds a map from field id to the wanted memento bean. Collectors.toMap throws
    // IllegalStateException if two beans share a field id. Beans with no stored memento are saved
    // as new, and stored mementos still configured get rank, name, required flag and type
    // overwritten. Stored mementos whose field is no longer configured are left untouched.
    final List<TestRunCfMemento> existing = testRunCfMementoRepository.getMementos(testRun);
    final Map<String, TestRunCfMementoBean> current =
        getCustomFieldMementoBeans(testRun)
            .stream()
            .collect(Collectors.toMap(TestRunCfMementoBean::getFieldId, bean -> bean));

    final Set<String> existingIds =
        existing.stream().map(TestRunCfMemento::getFieldId).collect(Collectors.toSet());

    current
        .values()
        .stream()
        .filter(m -> !existingIds.contains(m.getFieldId()))
        .forEach(fieldManager::saveRunMemento);

    existing
        .stream()
        .filter(m -> current.containsKey(m.getFieldId()))
        .map(m -> updateMemento(current.get(m.getFieldId()), m))
        .forEach(testRunCfMementoRepository::update);
  }

  private TestRunCfMemento updateMemento(
      final TestRunCfMementoBean bean, final TestRunCfMemento memento) {
    memento.setRank(bean.getRank());
    memento.setName(bean.getName());
    memento.setRequired(bean.isRequired());
    memento.setType(bean.getFieldType());
    return memento;
  }

  @NotNull
  private List<TestRunCfMementoBean> getCustomFieldMementoBeans(final TestRun testRun) {
    Issue testExecution = issueManager.getIssueObject(testRun.getTestExecIssue());
    if (testExecution == null) {
      return Collections.emptyList();
    }
    final List<CustomFieldBean> jiraFields =
        Optional.ofNullable(testExecution.getProjectObject())
            .map(project -> fieldManager.listProjectFields(project, FieldEntity.TEST_RUN))
            .orElseThrow(
                () -> new IllegalStateException("Undefined project on Test Exec "+testExecution.getKey()));

    return customFieldConfigurationService
        .filterForRun(testRun, jiraFields)
        .stream()
        .map(i -> MementoBeanFactory.createCustomFieldMementoBean(testRun, i))
        .collect(Collectors.toList());
  }

  @Override
  public void clearFieldValues(final TestRun testRun) {
    fieldManager.clearRunFields(testRun);
  }

  @Override
  public Map<Integer, FieldValuesBean> getFieldValuesByStep(final TestRun testRun) {
    return Optional.ofNullable(testRun)
        .map(this::getStepMementos)
        .map(mementos -> buildFieldValuesMap(testRun, mementos))
        .orElseGet(Collections::emptyMap);
  }

  private Map<Integer, FieldValuesBean> buildFieldValuesMap(
      final TestRun testRun, final List<TestStepMemento> mementos) {
    final Map<Integer, FieldValuesBean> fieldValues = new LinkedHashMap<>();
    for (final TestStepMemento memento : mementos) {
      fieldManager
          .findFieldValuesForRun(memento, testRun)
          .ifPresent(fvb -> fieldValues.put(memento.getID(), fvb));
    }
    return Collections.unmodifiableMap(fieldValues);
  }

  /**
   * Immutable pair of sets. The no-argument constructor gives both sets empty, and the other
   * copies each collection into a new unmodifiable set, using an empty set for null.
   */
  private static class DeletedCustomFieldsHolder {
    private final Set<CustomFieldBean> customFieldBeans;
    private final Set<TestRunCfMemento> fieldMementos;

    private DeletedCustomFieldsHolder() {
      this(Collections.emptyList(), Collections.emptyList());
    }

    private DeletedCustomFieldsHolder(
        final Collection<CustomFieldBean> customFieldBeans,
        final Collection<TestRunCfMemento> fieldMementos) {
      this.customFieldBeans =
          Optional.ofNullable(customFieldBeans)
              .map(Sets::newHashSet)
              .map(Collections::unmodifiableSet)
              .orElseGet(Collections::emptySet);
      this.fieldMementos =
          Optional.ofNullable(fieldMementos)
              .map(Sets::newHashSet)
              .map(Collections::unmodifiableSet)
              .orElseGet(Collections::emptySet);
    }

    public Set<CustomFieldBean> getCustomFieldBeans() {
      return customFieldBeans;
    }

    public Set<TestRunCfMemento> getFieldMementos() {
      return fieldMementos;
    }
  }
}
