/*
 * Turns deserialized xUnit assemblies into an ExecutionResultBean for one project. The convert
 * method flattens assemblies into collections and turns each test into a ContextTestResult, which
 * pairs an issue identity with the result of that run. The identity comes from the test's traits,
 * from a JQL lookup by definition, or from a summary for a new test. A test whose "test" trait
 * names an issue that is not a test is dropped. The results are then grouped by test key, or by
 * definition when there is no key, in first-seen order. Each group becomes one test run through
 * the inherited createTestRun.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import com.soldara.raven.beans.xunit.CollectionBean;
import com.soldara.raven.beans.xunit.TestBean;
import com.soldara.raven.beans.xunit.TraitBean;
import com.soldara.raven.beans.xunit.TraitsBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.ContextResultGroup;
import com.soldara.raven.service.executionresult.converter.model.ContextTestResult;
import com.soldara.raven.service.executionresult.converter.model.traits.TestAttributes;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.executionresult.converter.framework.XUnitExecutionResultConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XUnitExecutionResultConverterImpl extends AbstractExecutionResultBeanConverter
    implements XUnitExecutionResultConverter {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(XUnitExecutionResultConverterImpl.class);

  /**
   * The trait name is lowercased before the switch compares it with these constants, so they must
   * stay lowercase to match anything.
   */
  private static final String TEST_TRAIT_NAME = "test";
  private static final String REQUIREMENT_TRAIT_NAME = "requirement";
  private static final String LABELS_TRAIT_NAME = "labels";

  private static final String SPACE = " ";
  private static final String NAME_FORMAT = "%s %s";
  private static final String DOT_FORMAT = "%s.%s";
  /**
   * Scales the report's time, given in seconds, to nanoseconds for the stored duration.
   */
  private static final int NANOS_PER_SECOND = 1_000_000_000;

  private final JQLTestSearcherHelper jqlTestSearcherHelper;
  private final RavenIssueTypeService issueTypeService;
  private final IssueManager issueManager;

  public XUnitExecutionResultConverterImpl(final JQLTestSearcherHelper jqlTestSearcherHelper,
      final RavenIssueTypeService issueTypeService,
      final IssueManager issueManager,
      final TestStatusManager testStatusManager) {
    super(testStatusManager, issueManager);
    this.jqlTestSearcherHelper = jqlTestSearcherHelper;
    this.issueTypeService = issueTypeService;
    this.issueManager = issueManager;
  }

  @Override
  public ExecutionResultBean convert(final String projectKey,
      final List<AssemblyBean> assemblies) {
    // Each collection's tests are converted together with that collection's name. Tests that
    // resolve to no identity are removed before grouping.
    final List<ContextTestResult> testResults = collectCollections(assemblies)
        .stream()
        .map(collectionBean -> collectTestResults(projectKey, collectionBean))
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

    ExecutionResultBean executionResult = new ExecutionResultBean();
    executionResult.setTests(buildTestRuns(testResults));
    return executionResult;
  }

  private List<CollectionBean> collectCollections(List<AssemblyBean> assemblies) {
    return assemblies.stream().map(AssemblyBean::getCollections).flatMap(Collection::stream)
        .collect(Collectors.toList());

  }

  private List<ContextTestResult> collectTestResults(final String projectKey,
      final CollectionBean collection) {
    return collection.getTests().stream()
        .map(test -> toTestResult(projectKey, test, collection.getName()))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  private Optional<ContextTestResult> toTestResult(String projectKey, TestBean test,
      String collectionName) {
    // The definition is "Type.Method", for example type "Calc.Tests" and method "Adds" give
    // "Calc.Tests.Adds". It is the lookup text for the JQL search and the grouping key when no
    // test key is found.
    String definition = String.format(DOT_FORMAT, test.getType(), test.getMethod());
    Optional<TestInfoBean> testInfo = resolveTestInfo(projectKey, test, definition);
    if (!testInfo.isPresent()) {
      return Optional.empty();
    }
    ContextResultBean contextResult = buildContextResult(test, collectionName);
    return Optional.of(new ContextTestResult(contextResult, testInfo.get()));
  }

  private Optional<TestInfoBean> resolveTestInfo(String projectKey, TestBean test,
      String definition) {
    final TestInfoBean testInfo = new TestInfoBean();
    final TestAttributes attributes = extractTraits(test);
    // Only an explicit "test" trait can reject a test. A test without that trait always goes on to
    // the lookup below.
    if (attributes.getTestKey().isPresent() && !isKnownTest(attributes.getTestKey().get())) {
      LOGGER.info("Test with test key {} not found. Ignoring this test...",
          attributes.getTestKey().get());
      return Optional.empty();
    }
    testInfo.setRequirementKeys(attributes.getRequirementKeys());
    testInfo.setLabels(attributes.getLabels());
    if (attributes.getTestKey().isPresent()) {
      testInfo.setTestKey(attributes.getTestKey().get());
      testInfo.setDefinition(definition);
    } else {
      // With no key from the traits, the test is searched by its definition within the given
      // project.
      Optional<IssueMatch> issueMatch =
          jqlTestSearcherHelper.findTest(definition, projectKey);

      if (issueMatch.isPresent()) {
        testInfo.setTestKey(issueMatch.get().getTestKey());
        // A match without a version id keeps the definition. A match with one stores the version
        // id and leaves the definition unset.
        if (issueMatch.get().getTestVersionId() == null) {
          testInfo.setDefinition(definition);
        } else {
          testInfo.setTestVersionId(issueMatch.get().getTestVersionId());
        }

      } else {
        // When nothing matches, the result carries the first 255 characters of the method name as
        // its summary, plus the definition and project key. It has no test key, so it is grouped
        // under its definition.
        testInfo.setSummary(StringUtils.substring(test.getMethod(), 0, 255));
        testInfo.setDefinition(definition);
        testInfo.setProjectKey(projectKey);
      }

    }


    return Optional.of(testInfo);
  }

  /**
   * Looks the issue up by key and lets the issue type service decide whether it is a test issue.
   */
  private boolean isKnownTest(String testKey) {
    final MutableIssue test = issueManager.getIssueObject(testKey);

    return issueTypeService.isTest(test);
  }

  private TestAttributes extractTraits(final TestBean testBean) {
    final TestAttributes attributes = new TestAttributes();
    final TraitsBean traits = testBean.getTraits();

    // A test with no traits element yields empty attributes: no key, no requirements and no
    // labels.
    if (traits == null) {
      return attributes;
    }

    traits.getTraits().forEach(trait -> applyTrait(attributes, trait));

    return attributes;
  }



  private void applyTrait(final TestAttributes attributes, final TraitBean trait) {
    // Unrecognized trait names fall to the empty default and are ignored. Each "requirement" trait
    // adds one key, while a "labels" trait may add several.
    switch (trait.getName().toLowerCase()) {
      case TEST_TRAIT_NAME:
        attributes.setTestKey(trait.getValue());
        break;
      case REQUIREMENT_TRAIT_NAME:
        attributes.addRequirementKey(trait.getValue());
        break;
      case LABELS_TRAIT_NAME:
        splitLabels(trait).forEach(attributes::addLabel);
        break;
      default:
    }
  }

  private Stream<String> splitLabels(final TraitBean trait) {
    // Labels are split on single spaces, so "smoke ui" adds "smoke" and "ui".
    return Stream.of(trait.getValue().split(SPACE));
  }

  private ContextResultBean buildContextResult(final TestBean test,
      final String collectionName) {
    final ContextResultBean contextResult = new ContextResultBean();
    contextResult.setName(buildTestName(test, collectionName));
    final TestRunStatus status = resolveStatus(test);
    contextResult.setStatus(status.getName());
    // Whether a log is set depends on the status resolved just above, so the status must be
    // computed first.
    extractLog(test, status).ifPresent(contextResult::setLog);
    extractDuration(test).ifPresent(contextResult::setDuration);
    return contextResult;
  }

  private String buildTestName(final TestBean test,
      final String collectionName) {
    // Keeps the name from the last occurrence of the method name onward. For example, name
    // "Calc.Tests.Adds(x: 1)", method "Adds" and collection "Math" give "Math Adds(x: 1)". If the
    // name does not contain the method, lastIndexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException.
    final String testName = test.getName()
        .substring(test.getName().lastIndexOf(test.getMethod()));
    return String.format(NAME_FORMAT, collectionName, testName);
  }

  private TestRunStatus resolveStatus(final TestBean test) {
    if (hasStatus(test, NativeTestRunStatus.PASS)) {
      return NativeTestRunStatus.PASS;
    }

    if (hasStatus(test, NativeTestRunStatus.FAIL)) {
      return NativeTestRunStatus.FAIL;
    }

    return NativeTestRunStatus.TODO;
  }

  private boolean hasStatus(final TestBean test, final NativeTestRunStatus status) {
    return status.getName().equalsIgnoreCase(test.getResult());
  }

  private Optional<String> extractLog(final TestBean testBean, final TestRunStatus status) {
    if (status == NativeTestRunStatus.FAIL) {
      // Failed tests must have a failure element. The log is the message and stack trace joined
      // with no separator.
      return Optional
          .of(testBean.getFailure().getMessage() + testBean.getFailure().getStackTrace());
    }
    if (status == NativeTestRunStatus.TODO) {
      return Optional.ofNullable(testBean.getOutput());
    }
    return Optional.empty();
  }

  private Optional<Long> extractDuration(final TestBean test) {
    // A missing or blank time leaves the duration unset, rather than going to the parser.
    if (StringUtils.isBlank(test.getTime())) {
      return Optional.empty();
    }

    return parseDuration(test);
  }

  private Optional<Long> parseDuration(final TestBean test) {
    // The time is parsed in the root locale, as the report writes it with a dot as the decimal
    // separator whatever the server's default locale is.
    final Locale locale = Locale.ROOT;
    final NumberFormat formatter = NumberFormat.getInstance(locale);

    try {
      // For example, "0.25" parses to 0.25 and becomes 250000000 nanoseconds. Unparseable text is
      // logged, and the duration is left unset.
      return Optional.of(parseNanos(test, formatter));
    } catch (final ParseException e) {
      LOGGER.error("Invalid time: {}, locale: {}", test.getTime(), locale);
    }

    return Optional.empty();
  }

  private long parseNanos(final TestBean test, final NumberFormat formatter)
      throws ParseException {
    // The product is computed as a double and then truncated toward zero to a long.
    return Double.valueOf(formatter.parse(test.getTime()).doubleValue() * NANOS_PER_SECOND)
        .longValue();
  }

  private List<TestRunBean> buildTestRuns(final List<ContextTestResult> testResults) {
    return toTestRunBeans(groupByTestKey(testResults));
  }

  private List<TestRunBean> toTestRunBeans(final Map<String, ContextResultGroup> groups) {
    return groups.entrySet()
        .stream()
        .map(entry -> createTestRun(entry.getKey(), Pair.of(entry.getValue().getContextResults(), entry.getValue().getTestInfo())))
        .collect(Collectors.toList());
  }

  private Map<String, ContextResultGroup> groupByTestKey(
      final List<ContextTestResult> testResults) {
    // A LinkedHashMap keeps keys in first-seen order, so test runs follow the order of the report.
    final Map<String, ContextResultGroup> results = new LinkedHashMap<>();

    for (ContextTestResult testResult : testResults) {
      final String key = keyOf(testResult);
      final ContextResultGroup group = results.get(key);
      // The put runs for every result. mergeInto returns either the existing group, now extended,
      // or a new group for the first result of a key.
      results.put(key, mergeInto(group, testResult));
    }

    return results;
  }

  private String keyOf(final ContextTestResult testResult) {
    // Two results with the same test key, or the same definition when neither has a key (such as
    // rows of one theory), merge into a single run with several context results.
    return Optional.ofNullable(testResult.getTestInfo().getTestKey())
        .orElseGet(() -> testResult.getTestInfo().getDefinition());
  }

  private ContextResultGroup mergeInto(@Nullable final ContextResultGroup group,
      final ContextTestResult testResult) {
    final ContextResultGroup current;

    if (group != null) {
      current = group;
      current.addContextResult(testResult.getContextResult());
    }

    else {
      // The first result for a key fixes the group's test info. Later results only add their
      // context results, and their test info is not used.
      current = new ContextResultGroup(Lists.newArrayList(testResult.getContextResult()),
          testResult.getTestInfo());
    }

    return current;
  }

}
