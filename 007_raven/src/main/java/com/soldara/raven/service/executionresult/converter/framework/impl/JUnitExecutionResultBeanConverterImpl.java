/*
 * Converts parsed JUnit XML test suites into an ExecutionResultBean of test runs for a Jira
 * project. Each test case becomes a pair of test information and a context result. The test
 * information holds which Jira test it maps to, its summary, description, requirements and labels;
 * the context result holds status, log, duration, comment, evidences and custom field values, read
 * mostly from the case's properties. Cases whose test information is equal are grouped in report
 * order, so one run can gather several context results, and each group becomes a run through the
 * inherited createTestRun. Lookup problems are gathered in one error collection and copied onto
 * the result as errors instead of stopping the import.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.lang.Pair;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.beans.junit.ErrorBean;
import com.soldara.raven.beans.junit.FailureBean;
import com.soldara.raven.beans.junit.ItemBean;
import com.soldara.raven.beans.junit.PropertiesBean;
import com.soldara.raven.beans.junit.PropertyBean;
import com.soldara.raven.beans.junit.SkipBean;
import com.soldara.raven.beans.junit.TestCaseBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.common.property.PropertyKey;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.executionresult.converter.framework.JUnitExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls: every convert builds its own error collection and map, so the injected
 * services are the only shared state.
 */
public class JUnitExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter implements JUnitExecutionResultBeanConverter {

  /**
   * Matches a semicolon preceded by no backslash or by an even run of backslashes, so "a;b" splits
   * while "a\;b" stays one piece.
   */
  private static final String SEMICOLON_SPLIT_REGEX = "(?<!\\\\)(?:\\\\\\\\)*;";
  private final JQLTestSearcherHelper testSearcherHelper;
  private final ProjectManager projectManager;
  private final TestRunService testRunService;
  private final RequirementService requirementService;
  private final RavenIssueTypeService issueTypeService;
  private final I18nHelper i18nHelper;

  private static final Logger logger = LoggerFactory.getLogger(JUnitExecutionResultBeanConverterImpl.class);

  public JUnitExecutionResultBeanConverterImpl(
      TestStatusManager testStatusManager,
      IssueManager issueManager,
      JQLTestSearcherHelper testSearcherHelper,
      ProjectManager projectManager,
      TestRunService testRunService,
      RequirementService requirementService,
      RavenIssueTypeService issueTypeService,
      I18nHelper i18nHelper
  ) {
    // The base class keeps the status and issue managers; getIssueManager() used below comes from
    // it.
    super(testStatusManager, issueManager);
    this.testSearcherHelper = testSearcherHelper;
    this.projectManager = projectManager;
    this.testRunService = testRunService;
    this.requirementService = requirementService;
    this.issueTypeService = issueTypeService;
    this.i18nHelper = i18nHelper;
  }

  /**
   * @param projectKey  project key param
   * @param testReports array that contains the tests
   * @return ExecutionResultBean
   */
  @Override
  public ExecutionResultBean convert(
      String projectKey,
      TestSuiteBean... testReports
  ) {

    // Errors found while building the runs are added to the bean only after toTestRuns has
    // finished, so every message from every test case is included.
    ExecutionResultBean importBean = new ExecutionResultBean();
    ErrorCollection errorCollection = new SimpleErrorCollection();
    importBean.setTests(toTestRuns(projectKey, testReports, errorCollection));
    errorCollection.getErrorMessages().forEach(importBean::addError);

    return importBean;
  }

  @NotNull
  private List<TestRunBean> toTestRuns(
      String projectKey,
      TestSuiteBean[] testReports,
      ErrorCollection errorCollection
  ) {
    // Each map entry becomes one run; the key supplies the matched test key (null when no test was
    // found) and the pair carries the grouped context results together with that same key.
    return groupResultsByTestInfo(projectKey, testReports, errorCollection)
        .entrySet()
        .stream()
        .map(entry -> createTestRun(entry.getKey().getTestKey(), Pair.of(entry.getValue(), entry.getKey())))
        .collect(Collectors.toList());
  }

  @NotNull
  private Map<TestInfoBean, List<ContextResultBean>> groupResultsByTestInfo(
      String projectKey,
      TestSuiteBean[] testReports,
      ErrorCollection errorCollection
  ) {
    // LinkedHashMap keeps the order in which test information first appears in the reports. Cases
    // whose TestInfoBean values are equal by that class's equals land in one list and therefore in
    // one run.
    Map<TestInfoBean, List<ContextResultBean>> data = new LinkedHashMap<>();
    for (TestSuiteBean testSuite : testReports) {
      List<TestCaseBean> testCases = testSuite.getTestCases();
      // A suite without test cases is only logged and skipped; it adds no error to the result.
      if (CollectionUtils.isEmpty(testCases)) {
        logger.error("Test Case list is empty, there are no tests in elements list.");
        continue;
      }
      // The suite description is computed once per suite and reused as the context name for all
      // its cases.
      String definition = describeSuite(testSuite);

      for (TestCaseBean testCase : testCases) {
        String testDefinition = describeTestCase(testSuite, testCase);
        Pair<TestInfoBean, ContextResultBean> elem = createTestEntry(testCase, definition, testDefinition, projectKey, errorCollection);
        data.computeIfAbsent(elem.first(), k -> new ArrayList<>())
            .add(elem.second());
      }
    }
    return data;
  }

  @NotNull
  private String describeSuite(final TestSuiteBean testSuite) {
    // With id 3 and name "Api" this gives "TestSuite 3 - Api"; with no id it gives "TestSuite
    // Api".
    return Optional.ofNullable(testSuite.getId())
        .map(id -> "TestSuite " + id + " - " + testSuite.getName())
        .orElseGet(() -> "TestSuite " + testSuite.getName());
  }

  @NotNull
  private String describeTestCase(final TestSuiteBean testSuite, final TestCaseBean testCase) {
    // The definition is what identifies a test when no key property is given, for example
    // "com.acme.LoginTest.rejectsBadPassword"; without a classname the suite name takes its place.
    return Optional.ofNullable(testCase.getClassname())
        .map(classname -> classname + "." + testCase.getName())
        .orElseGet(() -> testSuite.getName() + "." + testCase.getName());
  }

  @NotNull
  private Pair<TestInfoBean, ContextResultBean> createTestEntry(final TestCaseBean testCase,
      final String testSuiteDefinition,
      final String testClassDefinition,
      final String projectKey,
      final ErrorCollection errorCollection)
  {
    // The test info must be built first, because resolveProject falls back to the project of the
    // test key it has matched.
    final TestInfoBean testInfo = buildTestInfo(testCase, testClassDefinition, projectKey, errorCollection);
    final Project project = resolveProject(projectKey, testInfo);
    final ContextResultBean contextResult = buildContextResult(testCase, testSuiteDefinition, project);
    return Pair.of(testInfo, contextResult);
  }

  private Project resolveProject(
      final String projectKey,
      final TestInfoBean testInfo
  ) {
    // With no project key the project comes from the matched test issue; with neither there is no
    // project (the import request's validation refuses the unknown project).
    return Optional.ofNullable(projectKey)
        .map(projectManager::getProjectObjByKey)
        .or(() -> Optional.ofNullable(testInfo.getTestKey()).map(getIssueManager()::getIssueObject).map(Issue::getProjectObject))
        .orElse(null);
  }

  /**
   * A test matched by key property or by definition search is referenced by key; an unmatched test
   * carries its definition and the project key instead.
   */
  @NotNull
  private TestInfoBean buildTestInfo(
      final TestCaseBean testCase,
      final String testClassDefinition,
      final String projectKey,
      final ErrorCollection errorCollection
  ) {
    final TestInfoBean testInfo = new TestInfoBean();
    final Optional<IssueMatch> matchedTest = findTestReference(testCase, testClassDefinition, projectKey, errorCollection);
    if (matchedTest.isPresent()) {
      testInfo.setTestKey(matchedTest.get().getTestKey());
      // A match without a test version id still records the definition, so the run keeps its
      // identifier; with a version id only the version is set.
      if (matchedTest.get().getTestVersionId() == null) {
        testInfo.setDefinition(testClassDefinition);
      } else {
        testInfo.setTestVersionId(matchedTest.get().getTestVersionId());
      }
    } else {
      testInfo.setDefinition(testClassDefinition);
      testInfo.setProjectKey(projectKey);
    }
    // For a referenced test without a summary property the summary stays null, so only a new test
    // gets its name as summary.
    testInfo.setSummary(resolveTestSummary(testCase, matchedTest.isPresent()));
    findDescription(testCase).ifPresent(testInfo::setDescription);
    testInfo.setRequirementKeys(findRequirementKeys(testCase, errorCollection));
    testInfo.setLabels(findLabels(testCase));
    return testInfo;
  }

  @NotNull
  private Optional<IssueMatch> findTestReference(final TestCaseBean testCase,
                                                 final String testClassDefinition,
                                                 final String projectKey,
                                                 final ErrorCollection errorCollection) {

    // A test key property wins over a test id property; see findTestKeyProperty.
    final Optional<PropertyBean> testProperty = findTestKeyProperty(testCase);
    final Optional<Issue> issueKeyProperty = testProperty.flatMap(this::findIssueByValue);

    // A key or id that does not resolve to a test issue is reported, and the lookup then falls
    // back to the definition search instead of failing.
    if (testProperty.isPresent() && !issueKeyProperty.isPresent()) {
      errorCollection.addErrorMessage(i18nHelper.getText("import-execution-results.error.message.issue-key-or-id-is-not-test",
          testProperty.get().getValue()));
    }

    if (issueKeyProperty.isPresent()) {
      // A match made by property has no test version id.
      return Optional.of(new IssueMatch(issueKeyProperty.get(), null));
    }

    // Used when there is no key or id property or when it did not name a test.
    return testSearcherHelper.findTest(testClassDefinition, projectKey);
  }

  private Optional<Issue> findIssueByValue(final PropertyBean propertyBean) {
    final String value = propertyBean.getValue();
    // An all-digit value such as "10042" is read as an issue id; anything else, such as "ABC-12",
    // is read as an issue key.
    if (value.matches("\\d+")) {
      return findIssueById(value);
    } else {
      return findIssueByKey(value);
    }
  }

  @NotNull
  private Optional<Issue> findIssueById(final String value) {
    final Long id = Long.valueOf(value);
    final MutableIssue issue = getIssueManager().getIssueObject(id);
    // Only issues of a test type count as a match; other issue types give an empty result.
    if (!issueTypeService.isTest(issue)) {
      return Optional.empty();
    }
    return Optional.ofNullable(issue);
  }

  @NotNull
  private Optional<Issue> findIssueByKey(final String value) {
    final MutableIssue issue = getIssueManager().getIssueObject(value);
    if (!issueTypeService.isTest(issue)) {
      return Optional.empty();
    }
    return Optional.ofNullable(issue);
  }

  @NotNull
  private Optional<PropertyBean> findTestKeyProperty(final TestCaseBean testCase) {
    // The test key property is looked up first, and the test id property only when no key property
    // exists.
    final Optional<PropertyBean> key = findProperty(testCase, PropertyKey.TEST_KEY.getKey());
    if (key.isPresent()) {
      return key;
    }
    return findProperty(testCase, PropertyKey.TEST_ID.getKey());
  }

  private String resolveTestSummary(final TestCaseBean testCase,
      final boolean testImportedByReference)
  {
    final Optional<PropertyBean> summaryProperty = findSummaryProperty(testCase);
    // A summary property always wins, even when the test was matched by reference.
    return summaryProperty.map(PropertyBean::getValue)
        .orElseGet(() -> testImportedByReference ? null : truncatedName(testCase));
  }

  @NotNull
  private Optional<PropertyBean> findSummaryProperty(final TestCaseBean testCase)
  {
    return findProperty(testCase, PropertyKey.TEST_SUMMARY.getKey());
  }

  @NotNull
  private Optional<String> findDescription(final TestCaseBean testCase)
  {
    // The description is the property's text parts joined by newlines and trimmed at both ends.
    return findProperty(testCase, PropertyKey.TEST_DESCRIPTION.getKey())
        .map(propertyBean -> String.join("\n", propertyBean.getText()))
        .map(String::trim);
  }

  @NotNull
  private Set<String> findRequirementKeys(TestCaseBean testCase, ErrorCollection errorCollection) {
    // The plural requirements property takes precedence; the singular one is read only when the
    // plural is absent.
    Optional<PropertyBean> testProperty = findProperty(testCase, PropertyKey.REQUIREMENTS.getKey());
    if(!testProperty.isPresent())
    {
      testProperty = findProperty(testCase, PropertyKey.REQUIREMENT.getKey());
    }

    // Keys that are not requirement issues are dropped from the set, and each is reported through
    // validateRequirement.
    return testProperty
            .map(PropertyBean::getValue)
            .map(this::splitCommaList)
            .orElse(Collections.emptySet())
            .stream()
            .filter(key -> validateRequirement(key, errorCollection))
            .collect(Collectors.toSet());
  }

  private boolean validateRequirement(final String requirementKey, final ErrorCollection errorCollection) {
    // Called for every listed key, so each bad key adds its own error message.
    final boolean isRequirement = requirementService.isRequirementIssue(requirementKey);
    if (!isRequirement)
    {
      errorCollection.addErrorMessage(i18nHelper.getText("import-execution-results.error.message.issue-key-is-not-requirement", requirementKey));
    }
    return isRequirement;
  }

  @NotNull
  private Set<String> findLabels(final TestCaseBean testCase)
  {
    // Tags are split and trimmed like requirement keys but are not checked against any issues.
    return findProperty(testCase, PropertyKey.TAGS.getKey())
        .map(PropertyBean::getValue)
        .map(this::splitCommaList)
        .orElse(Collections.emptySet());
  }

  @NotNull
  private Set<String> splitCommaList(final String commaDelimitedList)
  {
    // Entries are trimmed and duplicates collapse in the set, so "A, B" yields "A" and "B".
    return Arrays.stream(commaDelimitedList.split(","))
        .map(String::trim)
        .collect(Collectors.toSet());
  }

  @NotNull
  private Optional<PropertyBean> findProperty(final TestCaseBean testCase,
      final String searchPropertyName)
  {
    // A test case without a properties element yields no property at all.
    return Optional.ofNullable(testCase.getProperties())
        .flatMap(props -> findPropertyByName(props, searchPropertyName));
  }

  @NotNull
  private Optional<PropertyBean> findPropertyByName(final PropertiesBean props, String searchPropertyName)
  {
    // Names are compared without case, and when several properties share a name only the first in
    // document order is used.
    return props.getProperty()
        .stream()
        .filter(property -> hasName(property, searchPropertyName))
        .findFirst();
  }

  private boolean hasName(final PropertyBean property, final String searchPropertyName)
  {
    return searchPropertyName.equalsIgnoreCase(property.getName());
  }

  @Nullable
  private String truncatedName(final TestCaseBean testCase)
  {
    // Names longer than 255 characters are cut to their first 255; StringUtils.substring returns
    // null for a null name.
    return StringUtils.substring(testCase.getName(), 0, 255);
  }

  @NotNull
  private ContextResultBean buildContextResult(final TestCaseBean testCase,
      final String testSuiteDefinition,
      final Project project)
  {
    final ContextResultBean contextResult = new ContextResultBean();
    // The suite description becomes the context name, or "-" if it is null.
    contextResult.setName(valueOrDash(testSuiteDefinition));
    findFailureMessage(testCase).ifPresent(contextResult::setLog);
    // Status and log follow the same precedence: error, then failure, then skipped.
    final TestRunStatus status = resolveStatus(testCase);
    contextResult.setStatus(status.getName());
    parseDuration(testCase).ifPresent(contextResult::setDuration);
    findRunComment(testCase).ifPresent(contextResult::setComment);
    contextResult.setEvidences(findEvidences(testCase));
    // Custom field ids depend on the project, so a null project yields no custom field values.
    contextResult.setCustomFields(buildCustomFields(testCase, project));
    return contextResult;
  }

  @NotNull
  private Optional<String> findRunComment(final TestCaseBean testCase) {
    // Like the description, the run comment joins its text parts with newlines and is trimmed.
    return findProperty(testCase, PropertyKey.TEST_RUN_COMMENT.getKey())
        .map(property -> String.join("\n", property.getText()))
        .map(String::trim);
  }

  @NotNull
  private List<EvidenceBean> findEvidences(final TestCaseBean testCase) {
    final Optional<PropertyBean> evidenceProperty = findProperty(
        testCase, PropertyKey.TEST_RUN_EVIDENCE.getKey());
    // Each item of the evidence property becomes one evidence, with its text as content and its
    // name as file name.
    return evidenceProperty
        .map(PropertyBean::getItem)
        .map(Collection::stream)
        .map(stream -> stream.collect(Collectors.toList()))
        .orElseGet(Collections::emptyList)
        .stream()
        .map(i -> new EvidenceBean(i.getText(), i.getName(), guessContentType(i)))
        .collect(Collectors.toList());
  }

  private String guessContentType(final ItemBean evidence)
  {
    // The content type is taken from the file name's extension; URLConnection returns null for
    // names it does not recognise.
    return URLConnection.guessContentTypeFromName(evidence.getName());
  }

  @NotNull
  private List<UpdateTestRunCustomFields<?>> buildCustomFields(final TestCaseBean testCase,
      final Project project)
  {
    // The name-to-id map is built once per test case and used by both sources below.
    final Map<String, Integer> fieldIdMap = mapCustomFieldIds(project);
    final List<UpdateTestRunCustomFields<?>> fromProperties = buildCustomFieldsFromProperties(testCase, fieldIdMap);
    final List<UpdateTestRunCustomFields<?>> fromItems = buildCustomFieldsFromItems(testCase, fieldIdMap);
    // Values from single properties come first, then those from the item list; the same field can
    // occur in both and is not merged.
    return Stream.of(fromProperties, fromItems)
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  @NotNull
  private List<UpdateTestRunCustomFields<?>> buildCustomFieldsFromProperties(final TestCaseBean testCase,
      final Map<String, Integer> fieldIdMap)
  {
    if (testCase.getProperties() == null)
    {
      return Collections.emptyList();
    }
    return testCase.getProperties().getProperty()
        .stream()
        .filter(p -> p.getName().toLowerCase().startsWith(PropertyKey.TEST_RUN_CUSTOMFIELD.getKey()))
        .filter(p -> fieldIdMap.containsKey(extractCustomFieldName(p)))
        .map(p -> new UpdateTestRunCustomFields<>(fieldIdMap.get(extractCustomFieldName(p)), parseMultiValue(p.getValue())))
        .collect(Collectors.toList());
  }

  /**
   * One piece is returned as a plain String and several as a List, so "x" gives "x" and "x;y"
   * gives ["x", "y"].
   */
  protected Object parseMultiValue(final String rawValue)
  {
    final List<String> values = Arrays.stream(splitSemicolonList(rawValue))
        .map(this::unescapeSemicolons)
        .collect(Collectors.toList());
    if (values.size() == 1)
    {
      return values.get(0);
    }
    return values;
  }

  @NotNull
  private String[] splitSemicolonList(final String rawValue)
  {
    // The raw value is Java-unescaped first and then split only at semicolons that the regex
    // treats as unescaped.
    return StringEscapeUtils.unescapeJava(rawValue)
        .split(SEMICOLON_SPLIT_REGEX);
  }

  @NotNull
  private String unescapeSemicolons(final String value)
  {
    // Turns each remaining backslash-semicolon into a plain semicolon, so the piece keeps a
    // literal ";".
    return value.replaceAll("\\\\;", "\\;");
  }

  @NotNull
  private String extractCustomFieldName(final PropertyBean p)
  {
    // The field name is what remains after removing the prefix from the property name.
    return p.getName().replaceAll(PropertyKey.TEST_RUN_CUSTOMFIELD.getKey(), "");
  }

  @NotNull
  private List<UpdateTestRunCustomFields<?>> buildCustomFieldsFromItems(final TestCaseBean testCase,
      final Map<String, Integer> fieldIdMap)
  {
    return findProperty(testCase, PropertyKey.TEST_RUN_CUSTOMFIELDS.getKey())
        .map(PropertyBean::getItem)
        .map(Collection::stream)
        .map(stream -> stream.collect(Collectors.toList()))
        .orElseGet(Collections::emptyList)
        .stream()
        .filter(i -> fieldIdMap.containsKey(i.getName()))
        .map(i -> new UpdateTestRunCustomFields<>(fieldIdMap.get(i.getName()), parseMultiValue(i.getText().trim())))
        .collect(Collectors.toList());
  }

  @NotNull
  private Map<String, Integer> mapCustomFieldIds(final Project project)
  {
    if (project == null) {
      return Collections.emptyMap();
    }
    // Maps each test run custom field name to its numeric id; Collectors.toMap has no merge
    // function here, so two fields with the same name make it throw IllegalStateException.
    return testRunService.getTestRunCustomFields(project).getResult()
        .stream()
        .collect(Collectors.toMap(CustomFieldBean::getName, CustomFieldBean::getIdNumeric));
  }

  @NotNull
  private String valueOrDash(final String value)
  {
    return Optional.ofNullable(value)
        .orElse("-");
  }

  @NotNull
  private TestRunStatus resolveStatus(final TestCaseBean testCase)
  {
    if (testCase.getError() != null)
    {
      return NativeTestRunStatus.FAIL;
    }
    else if (testCase.getFailure() != null)
    {
      return NativeTestRunStatus.FAIL;
    } else if (testCase.getSkipped() != null)
    {
      return NativeTestRunStatus.TODO;
    }
    return NativeTestRunStatus.PASS;
  }

  @NotNull
  private Optional<String> findFailureMessage(final TestCaseBean testCase)
  {
    // The checks run in the same order as in resolveStatus, so the log always explains the chosen
    // status.
    if (testCase.getError() != null)
    {
      return Optional.of(describeError(testCase.getError()));
    }
    else if (testCase.getFailure() != null)
    {
      return Optional.of(describeFailure(testCase.getFailure()));
    }
    else if (testCase.getSkipped() != null)
    {
      return Optional.of(describeSkip(testCase.getSkipped()));
    }
    return Optional.empty();
  }

  @NotNull
  private String describeError(final ErrorBean error)
  {
    // The detailed message is preferred and the short message is used only when it is null.
    return Optional.ofNullable(error.getDetailedMessage())
        .orElseGet(error::getMessage);
  }

  @NotNull
  private String describeFailure(final FailureBean failure)
  {
    return Optional.ofNullable(failure.getDetailedMessage())
        .orElseGet(failure::getMessage);
  }

  @NotNull
  private String describeSkip(final SkipBean skip)
  {
    return Optional.ofNullable(skip.getDetailedMessage())
        .orElseGet(skip::getMessage);
  }

  @NotNull
  private Optional<Long> parseDuration(final TestCaseBean testCase)
  {
    // An absent or empty time attribute leaves the duration unset.
    if (StringUtils.isNotEmpty(testCase.getTime()))
    {
      final Locale defaultLocale = Locale.ROOT;
      // The number format uses the root locale, as the report writes the time with a dot decimal
      // whatever the server's default locale is; a parse failure is only logged and the run gets
      // no duration.
      final NumberFormat instance = NumberFormat.getInstance(defaultLocale);
      try
      {
        return Optional.of(parseSecondsToNanos(testCase.getTime(), instance));
      }
      catch (ParseException e)
      {
        logger.error("Invalid time: {}, locale: {}", testCase.getTime(), defaultLocale);
      }
    }
    return Optional.empty();
  }

  @NotNull
  private Long parseSecondsToNanos(final String timeInSeconds,
      final NumberFormat instance)
      throws ParseException
  {
    // The time is in seconds and the duration is stored in nanoseconds, so "1.5" gives 1.5 ×
    // 1,000,000,000 = 1,500,000,000.
    return Double.valueOf(instance.parse(timeInSeconds).doubleValue() * 1000000000).longValue();
  }
}
