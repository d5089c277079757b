/*
 * Keeps the Gherkin text stored for each test version and turns it into step text for export for
 * test runs and other dataset owners. Definition writes go through the definition repository and
 * are paired with an issue history entry. Reads fall back to an empty plain-scenario definition
 * when nothing is stored. For a run with saved steps, those steps are reused as is when there are
 * no saved parameters or when their Examples already match them; otherwise the stored steps are
 * either filled in from a single dataset row or followed by a newly formatted Examples table. Two
 * parallel renderers build tables: one for Dataset objects, whose parameter rows each hold a value
 * per table line, and one for flat parameter lists keyed by row index; both compute column widths
 * first and then pad each cell.
 */
package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.gherkin.GherkinKeywords;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.history.ChangeItemBeanBuilder;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.repository.testdefinition.impl.CucumberDefinitionRepositoryImpl;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.impl.export.ExportTarget;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import gherkin.ast.Examples;
import gherkin.ast.ScenarioDefinition;
import gherkin.ast.Step;
import gherkin.ast.TableRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only final references to injected collaborators, so instances keep no mutable state of
 * their own; every result is read from or written through those services.
 */
public class CucumberDefinitionManagerImpl implements CucumberDefinitionManager {

  private final CucumberDefinitionRepository definitionRepository;
  private final GherkinManager gherkinManager;
  private final RavenChangeHistoryManager changeHistoryManager;
  private final ScenarioTypeManager scenarioTypeManager;
  private final TestVersionManager testVersionManager;
  private final DatasetManager datasetManager;
  /**
   * Supplies the dataset parameters and row count recorded for a test run, both looked up by the
   * run's id.
   */
  private final DatasetMementoManager datasetMementoManager;
  /**
   * Used with configuration in getFormatter to pick the localized Gherkin keywords for scenario
   * types and the Examples heading.
   */
  private final GherkinLanguageManager gherkinLanguageManager;
  private final RavenConfiguration configuration;
  private final I18nHelper i18nHelper;
  private final RavenIssueTypeService issueTypeService;
  private final TestTypeService testTypeService;
  private final RavenCustomFieldValueProvider customFieldValueProvider;
  private final TestRunRepository testRunRepository;

  public CucumberDefinitionManagerImpl(CucumberDefinitionRepository definitionRepository,
      GherkinManager gherkinManager, RavenChangeHistoryManager changeHistoryManager,
      ScenarioTypeManager scenarioTypeManager, I18nHelper i18nHelper,
      RavenIssueTypeService issueTypeService, TestTypeService testTypeService,
      RavenCustomFieldValueProvider customFieldValueProvider,
      TestVersionManager testVersionManager, DatasetManager datasetManager,
      DatasetMementoManager datasetMementoManager, GherkinLanguageManager gherkinLanguageManager,
      RavenConfiguration configuration, TestRunRepository testRunRepository
  ) {
    this.definitionRepository = definitionRepository;
    this.gherkinManager = gherkinManager;
    this.changeHistoryManager = changeHistoryManager;
    this.scenarioTypeManager = scenarioTypeManager;
    this.testVersionManager = testVersionManager;
    this.datasetManager = datasetManager;
    this.datasetMementoManager = datasetMementoManager;
    this.gherkinLanguageManager = gherkinLanguageManager;
    this.configuration = configuration;
    this.i18nHelper = i18nHelper;
    this.issueTypeService = issueTypeService;
    this.testTypeService = testTypeService;
    this.customFieldValueProvider = customFieldValueProvider;
    this.testRunRepository = testRunRepository;
  }

  /**
   * Writes rather than only reads: an existing definition for the version gets the new text,
   * otherwise a new one is created for the issue. In both cases a steps change is recorded in the
   * issue history.
   */
  @Override
  public Optional<CucumberDefinitionBean> findDefinition(Issue issue, String value,
      Integer testVersionId) {
    final Optional<CucumberDefinition> optionalCucumberDefinition;
    final Optional<CucumberDefinitionBean> cucumberDefinitionBean;

    optionalCucumberDefinition = definitionRepository.findByTestVersionId(testVersionId);
    if (optionalCucumberDefinition.isPresent()) {
      // The old text is read before the update so the history entry can show the previous value.
      final String old = optionalCucumberDefinition.get().getValue();
      cucumberDefinitionBean = toDefinitionBean(value, optionalCucumberDefinition.get());
      recordStepsChange(CustomFieldKey.TEST_STEPS, issue, testVersionId, old, value);
    } else {
      // Creates a new definition owned by the issue, using the issue entity type, for this
      // version.
      cucumberDefinitionBean = loadDefinitionFromRepository(issue, value, testVersionId);
      // Passing null as old makes recordStepsChange leave out the from side of the change item.
      recordStepsChange(CustomFieldKey.TEST_STEPS, issue, testVersionId, null, value);
    }

    return cucumberDefinitionBean;
  }


  /**
   * Sets the automated test type field to the option whose value equals the label of the issue's
   * scenario type. Nothing happens when the custom field is missing, when no matching option
   * exists, or when the issue and version check fails.
   */
  @Override
  public void updateAutomatedTestType(Issue issue, Integer testVersionId) {
    final ScenarioType scenarioType = scenarioTypeManager.resolveIssueType(issue);

    // The custom field object itself is not used; its presence only gates the option lookup.
    CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.AUTOMATED_TEST_TYPE)
        .flatMap(cf -> findAutomatedTypeOptionId(issue.getProjectObject(), scenarioType.getLabel()))
        .ifPresent(optionId -> applyAutomatedTestType(issue, optionId, testVersionId));
  }

  private void applyAutomatedTestType(Issue issue, Long optionId, Integer testVersionId) {
    // Any error from the issue or version validation silently aborts the update, and the error
    // bean is discarded.
    if (resolveTestVersion(issue, testVersionId).hasErrors()) {
      return;
    }
    customFieldValueProvider.setAutomatedTestType(issue, optionId);
  }

  /**
   * An import exception and a null option id both yield empty, which makes the caller skip the
   * update.
   */
  private Optional<Long> findAutomatedTypeOptionId(Project project, String automatedTestTypeName) {
    try {
      return Optional.ofNullable(testTypeService
          .findTestTypeOptionByValue(project, automatedTestTypeName, CustomFieldKey.AUTOMATED_TEST_TYPE)
          .getOptionId());
    } catch (BeanImportException ex) {
      return Optional.empty();
    }
  }

  /**
   * Only test issues proceed to version validation. Otherwise the reason depends on the issue:
   * NOT_FOUND when it is null, and VALIDATION_FAILED with a message naming its key for any other
   * issue.
   */
  private ServiceResultBean<TestVersion> resolveTestVersion(Issue issue, Integer testVersionId) {
    if (!issueTypeService.isTest(issue)) {
      return issue == null ? ServiceResultBean.error(i18nHelper.getText("common.test-issue-not"
              + "-found"),
          ErrorCollection.Reason.NOT_FOUND) : ServiceResultBean.error(i18nHelper
          .getText("public-rest-api.not-testkey", issue.getKey()),
          ErrorCollection.Reason.VALIDATION_FAILED);
    } else {
      return getValidTestVersion(issue, testVersionId);
    }
  }

  /**
   * Return a valid version of the test.
   *
   * @param issue         the issue to validate the version
   * @param testVersionId the id of the version to validate
   * @return a success bean with the test version, or an error bean with the error
   */
  private ServiceResultBean<TestVersion> getValidTestVersion(Issue issue, Integer testVersionId) {
    final Optional<TestVersion> testVersion = findTestVersion(issue, testVersionId);

    if (!testVersion.isPresent()) {
      return ServiceResultBean
          .error(i18nHelper.getText("raven.test-case-version.versions-not-found", testVersionId),
              ErrorCollection.Reason.NOT_FOUND);
    } else if (testVersionManager.isArchived(testVersion.get().getID())) {
      // An archived version exists but is rejected as a validation failure rather than as not
      // found.
      return ServiceResultBean
          .error(i18nHelper.getText("test-version-archived.title"),
              ErrorCollection.Reason.VALIDATION_FAILED);
    } else {
      return ServiceResultBean.success(testVersion.get());
    }
  }

  /**
   * A null id falls back to the issue's current version. A non-null id that findById cannot
   * resolve stays empty: findById already returns an Optional, so map produces a present outer
   * Optional and orElseGet is never reached.
   */
  private Optional<TestVersion> findTestVersion(Issue issue, Integer testVersionId) {
    return Optional.ofNullable(testVersionId)
        .map(testVersionManager::findById)
        .orElseGet(() -> testVersionManager.findCurrentVersion(issue.getId()));
  }

  /**
   * Creates rather than loads: inserts a new definition for the issue with the given text and
   * version, then converts it to a bean.
   */
  private Optional<CucumberDefinitionBean> loadDefinitionFromRepository(Issue issue, String value,
      Integer testVersionId) {
    return toBean(definitionRepository
        .create(issue.getId(), CucumberDefinitionRepositoryImpl.ISSUE_ENTITY_TYPE, value,
            testVersionId));
  }

  /**
   * Updates the stored text and converts the result; an empty update result yields an empty bean.
   */
  private Optional<CucumberDefinitionBean> toDefinitionBean(String value,
      CucumberDefinition cucumberDefinition) {
    return definitionRepository.update(cucumberDefinition, value)
        .flatMap(this::toBean);
  }

  /**
   * Uses the stored definition for the version when one exists, else a default bean. Both branches
   * wrap a value with Optional.of, so the result is present unless an exception is thrown.
   * entityId is only used for the default.
   */
  @Override
  public Optional<CucumberDefinitionBean> getDefinitionOrDefault(Long entityId,
      Integer testVersionId) {
    return definitionRepository.findByTestVersionId(testVersionId)
        .map(this::toBean)
        .orElseGet(() -> newDefaultBean(entityId, testVersionId));
  }

  /**
   * Default definition: plain scenario type and empty text, owned by the given entity id.
   */
  private Optional<CucumberDefinitionBean> newDefaultBean(Long entityId,
      Integer testVersionId) {
    return Optional
        .of(new CucumberDefinitionBean(entityId, ScenarioType.SCENARIO.getLabel(), "",
            testVersionId));
  }

  /**
   * Prefers the steps saved on the run itself. With non-blank saved steps and saved parameters,
   * the steps are re-rendered against those parameters; with saved steps but no parameters, the
   * saved text is returned unchanged. Without saved steps, the text comes from
   * findBeanForDatasetOwner using the run's dataset key.
   */
  @Override
  public Optional<String> getStepsText(ExportTarget exportTarget, TestRun run) {
    if (run.getTestMemento() != null && !StringUtils.isBlank(run.getTestMemento()
        .getCucumberSteps())) {
      List<DatasetParameter> parameters = datasetMementoManager.getParameters(run.getID());

      if(!parameters.isEmpty()) {
        return Optional.of(renderRunSteps(parameters, run.getTestMemento().getCucumberSteps(), run));
      }

      return Optional.of(run.getTestMemento().getCucumberSteps());
    }

    return findBeanForDatasetOwner(exportTarget, DatasetKey.of(run.getID(), DatasetEntityType.TEST_RUN))
        .map(CucumberDefinitionBean::getValue);
  }

  /**
   * Starts from the definition of the target's issue and test version. A test run with a saved
   * snapshot is handled by resolveRunBean. Everything else uses the owner's dataset: an empty
   * dataset gives the plain definition, one row gives tokens substituted into a plain scenario,
   * and more rows give the steps followed by a generated Examples table, typed as an outline.
   */
  @Override
  public Optional<CucumberDefinitionBean> findBeanForDatasetOwner(ExportTarget target,
      DatasetKey key) {
    Optional<CucumberDefinitionBean> optionalBean =
        getDefinitionOrDefault(target.getIssue().getId(), target.getTestVersion().getID());
    if (!optionalBean.isPresent()) {
      return Optional.empty();
    }
    CucumberDefinitionBean bean = optionalBean.get();

    // Only test run keys consult the run's saved parameters; when the run has no saved snapshot,
    // control falls through to the generic dataset path below.
    if(DatasetEntityType.TEST_RUN.equals(key.getEntityType())) {
      List<DatasetParameter> datasetParameters =
          datasetMementoManager.getParameters((int) key.getEntityId());
      TestRun run = testRunRepository.getTestRun((int) key.getEntityId());

      if(run.getTestMemento() != null){
        return resolveRunBean(run, datasetParameters, bean, key);
      }
    }

    Dataset dataset = datasetManager.getDataset(key);
    
    if(dataset.isEmpty()) {
      // Returns the unmodified definition, fetched again with the same arguments used for bean.
      return getDefinitionOrDefault(target.getIssue().getId(), target.getTestVersion().getID());
    }

    if (dataset.getRowCount() == 1) { //Single run
      return buildBeanFromStateSteps(bean, dataset);
    } else {
      return buildBeanFromState(bean, dataset);
    }
  }

  /**
   * When the Examples cells in the saved steps equal the saved parameters, the saved text is
   * reused. The bean's entity id is set to the run id, and its type is the localized keyword
   * matching the saved cucumber type. Otherwise the text is rebuilt from the parameters and the
   * current definition.
   */
  private Optional<CucumberDefinitionBean> resolveRunBean(TestRun run,
      List<DatasetParameter> datasetParameters, CucumberDefinitionBean bean, DatasetKey key) {
    if(stepsMatchDataset(run, datasetParameters)) {

      String type = ScenarioType.SCENARIO_OUTLINE.name().equals(run.getTestMemento().getCucumberType()) ?
          getFormatter().getScenarioOutline() : getFormatter().getScenario();

      return Optional
          .of(new CucumberDefinitionBean(run.getID(), type,
              run.getTestMemento().getCucumberSteps(),
              testVersionManager.getTestVersion(run.getTestVersionId(),
                  run.getTestIssueId()).getID()));
    } else {
      return buildBeanFromDataset(datasetParameters, bean, (int) key.getEntityId());
    }
  }

  /**
   * Check if step table matches provided dataset
   * @param run run to check for match
   * @param datasetParameters dataset that represents the test body table
   * @return true if match
   */
  private boolean stepsMatchDataset(TestRun run, List<DatasetParameter> datasetParameters) {
    // Blank parameter values are dropped before grouping, mirroring the blank-cell filter in
    // collectExampleCells. Map equality compares each column's list in order, so the same cells at
    // different indexes or in a different order do not match.
    return collectExampleCells(
        gherkinManager.parseExamples(run.getTestMemento().getCucumberSteps()))
        .equals(groupCellsByColumn(datasetParameters.stream().filter(p -> StringUtils.isNotBlank(p.getValue())).collect(
            Collectors.toList())));
  }

  /**
   * Groups parameters by name into (row index, value) pairs, keeping input order within each
   * column. Example: a=x at row 0, b=y at row 0 and a=z at row 1 give a: [(0,x),(1,z)] and b:
   * [(0,y)].
   */
  private Map<String, List<Pair<Integer, String>>> groupCellsByColumn(List<DatasetParameter> datasetParameters) {
    Map<String, List<Pair<Integer, String>>> cellsMap = new HashMap<>();

    for (DatasetParameter parameter : datasetParameters) {
      if(!cellsMap.containsKey(parameter.getName())){
        ArrayList<Pair<Integer, String>> values = new ArrayList<>();
        values.add(Pair.of(parameter.getRowIndex(), parameter.getValue()));
        cellsMap.put(parameter.getName(), values);
      } else {
        cellsMap.get(parameter.getName()).add(Pair.of(parameter.getRowIndex(), parameter.getValue()));
      }
    }

    return cellsMap;
  }

  /**
   * Builds the same column map shape as groupCellsByColumn from Examples tables, pairing each body
   * cell with a running row index so that a later table continues the numbering. Example: a first
   * table with three body rows uses indexes 0 to 2, and a second table starts at 3.
   */
  private Map<String, List<Pair<Integer,String>>> collectExampleCells(List<Examples> examples) {
    Map<String, List<Pair<Integer, String>>> result = new HashMap<>();
    int nextTableIndexAfter = 0;
    int nextTableRowIndexAfter = 0;
    for (Examples example : examples) {
      int numberCell = example.getTableHeader().getCells().size();
      nextTableIndexAfter += nextTableRowIndexAfter;
      for (int i = 0; i < numberCell; i++) {
        // Each column restarts at the table's first index, so cells in the same body row share one
        // index across all columns.
        AtomicInteger index = new AtomicInteger(nextTableIndexAfter);//Index in parameters DSL
        final int colIndex = i;

        // The index is taken before filtering, so a blank cell still uses up its row position and
        // later cells keep their real row index.
        List<Pair<Integer, String>> list = example.getTableBody().stream()
            .map(TableRow::getCells)
            .map(tableCells -> tableCells.get(colIndex))
            .map(tableCell -> Pair.of(index.getAndIncrement(), tableCell.getValue()))
            .filter(pair -> StringUtils.isNotBlank(pair.getRight()))
            .collect(Collectors.toList());

        String key = example.getTableHeader().getCells().get(colIndex).getValue();

        //Columns without values are not collected
        if(!list.isEmpty()){
          // A header repeated in a later table appends its cells to the existing column list
          // instead of replacing it.
          if (!result.containsKey(key)) {
            result.put(key, list);
          } else {
            List<Pair<Integer, String>> existingList = result.get(key);
            existingList.addAll(list);
          }
        }
        // Keeps the index just past this table's last body row, which is the table's first index
        // plus its body row count. Every column reads all body rows, so each column stores the
        // same value here.
        nextTableRowIndexAfter = index.getAndIncrement();
      }
    }
    return result;
  }

  /**
   * Returns the saved steps untouched when their Examples already match the parameters. A single
   * recorded row is substituted into the step tokens, giving plain steps with no table. Otherwise
   * the first scenario's steps are joined one per line, followed by a blank line and an Examples
   * table built from the parameters.
   */
  private String renderRunSteps(List<DatasetParameter> datasetParameters, String steps,
      TestRun run) {
    if(stepsMatchDataset(run, datasetParameters)) {
      return run.getTestMemento().getCucumberSteps();
    }
    if (datasetMementoManager.countRows(run.getID()) == 1) {
      return renderStepsWithRows(steps, datasetParameters);
    }

    // Widths are computed up front so that header and body cells pad to the same size.
    Map<String, Integer> columnWidths =
        computeColumnWidthsFromRows(datasetParameters);

    String headerLine = renderHeaderLine(datasetParameters, columnWidths);
    String bodyRows = renderDatasetRows(datasetParameters, columnWidths);
    GherkinKeywords formatter = getFormatter();

    String table = formatter.getExamples() + ":\n" + headerLine + bodyRows;

    String renderedSteps = parseSteps(steps).stream()
        .map(step -> step.getKeyword() + step.getText())
        .collect(Collectors.joining("\n"));

    return renderedSteps + "\n\n" + table;
  }

  /**
   * Same shaping as renderRunSteps, but the steps come from the stored definition and the result
   * is wrapped in a bean. One recorded row gives a plain scenario with tokens replaced; more rows
   * give a scenario outline with the generated table.
   */
  private Optional<CucumberDefinitionBean> buildBeanFromDataset(List<DatasetParameter> datasetParameters, CucumberDefinitionBean definitionBean,
      int testRunId) {
    if (datasetMementoManager.countRows(testRunId) == 1) {
      return buildBeanFromRows(definitionBean, datasetParameters);
    }

    Map<String, Integer> columnWidths =
        computeColumnWidthsFromRows(datasetParameters);

    String headerLine = renderHeaderLine(datasetParameters, columnWidths);
    String bodyRows = renderDatasetRows(datasetParameters, columnWidths);
    GherkinKeywords formatter = getFormatter();

    String table = formatter.getExamples() + ":\n" + headerLine + bodyRows;

    return buildBeanWithText(definitionBean, table);
  }

  /**
   * The table here comes from the Dataset form through renderDatasetTable, not from a parameter
   * list.
   */
  private Optional<CucumberDefinitionBean> buildBeanFromState(
      CucumberDefinitionBean definitionBean, Dataset dataset) {
    String table = renderDatasetTable(dataset);

    return buildBeanWithText(definitionBean, table);
  }

  /**
   * Keeps only each step's keyword and text from the definition's first scenario, so titles, tags,
   * step arguments and any Examples already in the text are dropped before the new table is
   * appended. The bean is typed with the localized scenario outline keyword.
   */
  private Optional<CucumberDefinitionBean> buildBeanWithText(CucumberDefinitionBean definitionBean,
      String table) {
    String renderedSteps = parseSteps(definitionBean.getValue()).stream()
        .map(step -> step.getKeyword() + step.getText())
        .collect(Collectors.joining("\n"));

    String finalText = renderedSteps + "\n\n" + table;

    return Optional.of(new CucumberDefinitionBean(definitionBean.getEntityId(),
        getFormatter().getScenarioOutline(),
        finalText, definitionBean.getTestVersionId()));
  }

  /**
   * Single-row case: replaces each <name> token with that parameter's first value and types the
   * bean as a plain scenario.
   */
  private Optional<CucumberDefinitionBean> buildBeanFromStateSteps(
      CucumberDefinitionBean definitionBean, Dataset dataset) {
    String renderedSteps = parseSteps(definitionBean.getValue()).stream().map(step -> replaceStateTokens(step, dataset, 0))
        .collect(Collectors.joining("\n"));

    return Optional.of(new CucumberDefinitionBean(definitionBean.getEntityId(),
        getFormatter().getScenario(),
        renderedSteps, definitionBean.getTestVersionId()));
  }

  /**
   * Like buildBeanFromStateSteps, but the values come from the parameters whose row index is 0.
   */
  private Optional<CucumberDefinitionBean> buildBeanFromRows(
      CucumberDefinitionBean definitionBean, List<DatasetParameter> datasetParameters) {

    String renderedSteps = parseSteps(definitionBean.getValue()).stream()
        .map(step -> replaceRowTokens(step, datasetParameters, 0))
        .collect(Collectors.joining("\n"));

    return Optional.of(new CucumberDefinitionBean(definitionBean.getEntityId(),
        getFormatter().getScenario(),
        renderedSteps, definitionBean.getTestVersionId()));
  }

  private String renderStepsWithRows(String steps, List<DatasetParameter> datasetParameters) {
    return parseSteps(steps).stream()
        .map(step -> replaceRowTokens(step, datasetParameters, 0))
        .collect(Collectors.joining("\n"));
  }

  /**
   * Only the first child of the parsed feature is used; text with no scenario yields no steps, so
   * the rendered step text is empty.
   */
  private List<Step> parseSteps(String steps) {
    return gherkinManager.parse(steps).getFeature().getChildren().stream()
        .findFirst()
        .map(ScenarioDefinition::getSteps)
        .orElse(Collections.emptyList());
  }

  private String replaceStateTokens(Step step, Dataset dataset, int index) {
    String text = step.getText();
    String keyword = step.getKeyword();

    for (DatasetRow state : dataset.getContent().getRows()) {
      String token = "<" + state.getDefinition().getName() + ">";
      String value = state.getValues().get(index).getValue();

      text = text.replace(token, value);
    }

    return keyword + text;
  }

  /**
   * Parameter-list counterpart that uses only entries at the given row index. Example: with
   * user=ann at row 0 and user=bob at row 1, index 0 turns <user> into ann.
   */
  private String replaceRowTokens(Step step, List<DatasetParameter> datasetParameters, int index) {
    String text = step.getText();
    String keyword = step.getKeyword();

    for (DatasetParameter p : datasetParameters.stream().filter(dp -> dp.getRowIndex() == index).collect(
        Collectors.toList())) {
      String token = "<" + p.getName() + ">";
      String value = p.getValue();

      text = text.replace(token, value);
    }

    return keyword + text;
  }

  /**
   * Builds an Examples block with a header line and one body line per dataset row, each line
   * closed by a pipe and a newline. A parameter with fewer values than the row count gets empty
   * cells in the missing lines.
   */
  @Override
  public String renderDatasetTable(Dataset dataset) {
    DatasetBean datasetBean = datasetManager.resolveDatasetBean(dataset.getContent());
    // Despite its name, this is the number of body lines, not a width.
    int columnWidth = dataset.getRowCount();

    Map<String, Integer> columnWidths = computeColumnWidths(datasetBean);

    String header = renderHeaderRow(datasetBean, columnWidths);
    String body = renderBodyRows(datasetBean, columnWidth, columnWidths);
    GherkinKeywords formatter = getFormatter();

    return formatter.getExamples() + ":\n" + header + body;
  }

  /**
   * Formats, aligns and displays the table header on a String format.
   * EXAMPLE:
   * |COLUMN_A |COLUMN_B   |
   * @return table string with formatted header as only line
   */
  private String renderHeaderRow(DatasetBean bean, Map<String, Integer> columnWidths) {
    String headerStr = "";

    // Column order follows the order of the bean's parameter rows, the same order renderBodyRows
    // uses on each line.
    for (DatasetRow dr : bean.getRows()) {
      String paramName = dr.getDefinition().getName();
      int length = columnWidths.get(paramName);

      int rightOffset = length - paramName.length();
      if (rightOffset > 0) {
        Formatter fmt = new Formatter();
        // Pads with spaces after the name. Example: the name id in a column of width 5 gives |id
        // followed by three spaces.
        fmt.format("%s%s%" + (rightOffset) + "s", "|", paramName, "");
        headerStr += fmt.toString();
      } else {

        headerStr += "|" + paramName;
      }
    }

    headerStr += "|\n";
    return headerStr;
  }

  /**
   * Formats, aligns and displays the table header on a String format.
   * EXAMPLE:
   * |COLUMN_A |COLUMN_B   |
   * @return table string with formatted header as only line
   */
  private String renderHeaderLine(List<DatasetParameter> datasetParameters,
      Map<String, Integer> columnWidths) {
    String headerStr;
    // Only row 0 parameters define the header, so column order follows their order in the list.
    // Unlike renderHeaderRow, no trailing newline is added, since renderDatasetRows begins with
    // one. Example: widths a=5 and bb=2 give |a    |bb|.
    String header = datasetParameters.stream()
        .filter(p -> p.getRowIndex() == 0) //Header cells only have row 0
        .map(DatasetParameter::getName)
        .map(paramName -> {
          int length = columnWidths.get(paramName);
          int rightOffset = length - paramName.length();
          if (rightOffset > 0) {
            Formatter fmt = new Formatter();
            fmt.format("%s%" + (rightOffset) + "s", paramName, "");
            return fmt.toString();
          } else {
            return paramName;
          }
        }).collect(Collectors.joining("|"));

    headerStr = "|" + header + "|";

    return headerStr;
  }

  /**
   * Formats, aligns and displays the example rows on a String format.
   * EXAMPLE:
   * |TEST1   | TEST1   |
   * |TEST2   | TEST2   |
   * |TE...   | TE...   |
   * @return table string with formatted body rows.
   */
  private String renderBodyRows(DatasetBean bean, int columnWidth,
      Map<String, Integer> columnWidths) {
    String bodyStr = "";

    for (int i = 0; i < columnWidth; i++) {
      for (DatasetRow dr : bean.getRows()) {
        // Values missing beyond a parameter's list render as empty cells, so every line has one
        // cell per column.
        String value = dr.getValues().size() > i ? dr.getValues().get(i).getValue() : "";
        int length = columnWidths.get(dr.getDefinition().getName());

        int rightOffset = length - value.length();
        if (rightOffset > 0) {
          Formatter fmt = new Formatter();
          fmt.format("%s%s%" + (rightOffset) + "s", "|", value, "");
          bodyStr += fmt.toString();
        } else {
          Formatter fmt = new Formatter();
          fmt.format("%s%s", "|", value, "");
          bodyStr += fmt.toString();
        }
      }
      bodyStr += "|\n";
    }

    return bodyStr;
  }

  /**
   * Writes body lines from the flat parameter list, starting with a newline to end the header
   * line. A row break is written only when the row index rises above a counter that grows by one
   * per break, so parameters are expected in row order with consecutive indexes. Example: widths
   * a=3 and bb=2 with rows (x, yy) and (zzz, empty) give a newline, |x  |yy|, a newline, then
   * |zzz|  |.
   */
  private String renderDatasetRows(List<DatasetParameter> datasetParameters,
      Map<String, Integer> columnWidths) {
    int row_index = 0;
    String bodyStr = "\n";

    for (DatasetParameter parameter : datasetParameters) {

      if (parameter.getRowIndex() > row_index) {
        bodyStr += "|\n";
        row_index++;
      }

      // A null value counts as zero width when computing padding.
      int length = parameter.getValue() == null ? 0 : parameter.getValue().length();
      int rightOffset = columnWidths.get(parameter.getName()) - length;
      if (rightOffset > 0) {
        Formatter fmt = new Formatter();
        fmt.format("%s%s%" + (rightOffset) + "s", "|", parameter.getValue(), "");
        bodyStr += fmt.toString();
      } else {
        bodyStr += "|" + parameter.getValue();
      }
    }

    bodyStr += "|";

    return bodyStr;
  }

  /**
   * Looked up on every call from the configured language rather than cached.
   */
  private GherkinKeywords getFormatter() {
    return gherkinLanguageManager.getKeywords(configuration.getGherkinLanguage());
  }

  /**
   * Iterates over the parameters to compute column widths so that string formatting can be used to
   * align columns.
   *
   * @return Map with each parameter name as key and its width as value
   */
  private Map<String, Integer> computeColumnWidths(DatasetBean datasetBean) {
    Map<String, Integer> columnWidths = new HashMap<>();
    for (DatasetRow dr : datasetBean.getRows()) {
      String paramName = dr.getDefinition().getName();
      // Takes the longest value, or 0 when there are no values, so the width is never less than
      // the name's length. Example: city with values Rome and Amsterdam gets width 9.
      Integer colValuesLongest =
          dr.getValues().stream()
              .map(ParamValue::getValue)
              .map(String::length)
              .max(Integer::compareTo)
              .orElse(0);

      columnWidths.put(paramName,
          paramName.length() > colValuesLongest ? paramName.length() : colValuesLongest);
    }
    return columnWidths;
  }

  /**
   * Applies the same rule per parameter name over the flat list: the width is the larger of the
   * name's length and the longest value seen for it, with null values counting as 0.
   */
  private Map<String, Integer> computeColumnWidthsFromRows(
      List<DatasetParameter> datasetParameters) {
    Map<String, Integer> columnWidths = new HashMap<>();
    for (DatasetParameter parameter : datasetParameters) {
      Integer previousValue = columnWidths.getOrDefault(parameter.getName(), 0);
      int currentWidth = parameter.getValue() == null ? 0 : parameter.getValue().length();
      currentWidth = parameter.getName().length() > currentWidth ? parameter.getName().length() : currentWidth;
      columnWidths
          .put(parameter.getName(), currentWidth > previousValue ? currentWidth : previousValue);
    }
    return columnWidths;
  }

  /**
   * The version id is null when the definition has no linked test version; the type label is
   * resolved from the definition itself.
   */
  private Optional<CucumberDefinitionBean> toBean(CucumberDefinition cucumberDefinition) {
    final Integer testVersionId = Optional.ofNullable(cucumberDefinition.getTestVersion())
        .map(Entity::getID)
        .orElse(null);

    final ScenarioType type = scenarioTypeManager.resolveDefinitionType(
        cucumberDefinition);

    return Optional.of(new CucumberDefinitionBean(cucumberDefinition.getEntityId(),
        type.getLabel(), cucumberDefinition.getValue(), testVersionId));
  }

  /**
   * Copies the old version's text, or the empty default when none is stored, into a new definition
   * for the new version, but only if the text validates without errors. Invalid text, or a create
   * call that returns null, yields the failure result naming the old version.
   */
  @Override
  public OperationResult<String> copyDefinition(Issue issue, int oldVersionId, int newVersionId
  ) {
    return getDefinitionOrDefault(issue.getId(), oldVersionId)
        .filter(this::hasNoErrors)
        .map(definition -> definitionRepository.create(issue.getId(),
            CucumberDefinitionRepositoryImpl.ISSUE_ENTITY_TYPE, definition.getValue(), newVersionId))
        .map(r -> OperationResult.success(""))
        .orElse(OperationResult.fail("Failed to copy cucumber " +
            "definition of version " + oldVersionId));
  }

  /**
   * Counts body rows across all Examples tables of the version's text, excluding header rows.
   * Example: tables with 3 and 2 body rows give 5.
   */
  @Override
  public int countExampleRowsOfIssue(Issue issue, int testVersionId) {
    return getDefinitionOrDefault(issue.getId(), testVersionId)
        .map(CucumberDefinitionBean::getValue)
        .map(gherkinManager::parseExamples)
        .map(this::countExampleRows)
        .orElse(0);
  }


  private int countExampleRows(List<Examples> examplesList) {
    return examplesList.stream().map(Examples::getTableBody).mapToInt(Collection::size).sum();
  }

  private boolean hasNoErrors(CucumberDefinitionBean definitionBean) {
    return !gherkinManager.validate(definitionBean.getValue()).hasAnyErrors();
  }

  /**
   * Records one change item for the field on the issue and version, attributed to the logged-in
   * user, or to null when there is none. The from side is set only when old is non-null, so a
   * first save shows just the new value.
   */
  private void recordStepsChange(CustomFieldKey field, Issue issue, Integer testVersionId,
      String old, String value) {
    final ChangeItemBeanBuilder changeItemBeanBuilder = new ChangeItemBeanBuilder()
        .field(field.getFieldName())
        .to(value, null);

    if (old != null) {
      changeItemBeanBuilder.from(old, null);
    }

    changeHistoryManager
        .addChanges(UserUtil.getLoggedInUserOpt().orElse(null), issue,
            testVersionId,
            Lists.newArrayList(changeItemBeanBuilder.build()));
  }
}
