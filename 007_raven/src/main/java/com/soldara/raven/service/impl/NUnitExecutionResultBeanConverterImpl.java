/*
 * Turns parsed NUnit result suites, in report format "2" or "3", into one ExecutionResultBean of
 * test runs grouped by Test. buildTestRuns first walks the suite tree with collectTestCases or
 * collectResultTestCases to find each suite holding test cases. It then merges each case's
 * properties and categories with its suite's, through convertProperties and convertCategories,
 * into requirements, Tests and labels. createResultPair picks the key and maps the result text to
 * a status: a Test named in those properties, else an existing Test found by findTestIssue, else
 * the test path. Cases with the same key become one run with their labels and requirement keys
 * united.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.beans.XMLImporterPropertiesBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.nunit.CategoriesBean;
import com.soldara.raven.beans.nunit.CategoryBean;
import com.soldara.raven.beans.nunit.PropertiesBean;
import com.soldara.raven.beans.nunit.PropertyBean;
import com.soldara.raven.beans.nunit.TestCaseBean;
import com.soldara.raven.beans.nunit.TestSuiteBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.NUnitExecutionResultBeanConverter;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.CustomFieldUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NUnitExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter
    implements NUnitExecutionResultBeanConverter {
  /**
   * The format value decides both how the suite tree is walked and how a test path is built; any
   * other value collects nothing, so convert returns an empty test list.
   */
  private static final String FORMAT_2 = "2";
  private static final String FORMAT_3 = "3";
  private static final String PASSED_RESULT = "passed";
  private static final String FAILED_RESULT = "failed";
  private static final String FAILURE_RESULT = "failure";
  private static final String SUCCESS_RESULT = "success";
  private static final String ERROR_RESULT = "error";
  /**
   * Property names, compared ignoring case, that mark a value as a requirement key or a Test key;
   * any other name makes the value a label candidate.
   */
  private static final String REQUIREMENT_KEY = "requirement";
  private static final String TEST_KEY = "test";
  private final RavenIssueTypeService issueTypeService;
  private final SearchService searchService;
  private final RequirementService requirementService;
  private final JqlStringSupport jqlStringSupport;
  private static final Logger logger =
      LoggerFactory.getLogger(NUnitExecutionResultBeanConverterImpl.class);

  public NUnitExecutionResultBeanConverterImpl(
      RavenIssueTypeService issueTypeService,
      TestStatusManager statusManager,
      SearchService searchService,
      RequirementService requirementService,
      JqlStringSupport jqlStringSupport,
      IssueManager issueManager) {
    super(statusManager, issueManager);
    this.issueTypeService = issueTypeService;
    this.searchService = searchService;
    this.requirementService = requirementService;
    this.jqlStringSupport = jqlStringSupport;
  }

  @Override
  public ExecutionResultBean convert(String projectKey, String format, TestSuiteBean... testSuites) {
    final ExecutionResultBean result = new ExecutionResultBean();
    result.setTests(buildTestRuns(projectKey, format, testSuites));
    return result;
  }

  private List<TestRunBean> buildTestRuns(String projectKey, String format, TestSuiteBean... testSuites) {
    final Map<String, Pair<List<ContextResultBean>, TestInfoBean>> results = new HashMap<>();
    //Test suites that have test cases, mapped to their test cases
    Map<TestSuiteBean, List<TestCaseBean>> testCaseWithProperties = new HashMap<>();
    List<TestRunBean> testRuns = new ArrayList<>();

    // Collect the TestCases of every (nested) TestSuiteBean
    for (TestSuiteBean testSuite : testSuites) {
      if (FORMAT_3.equals(format)) {
        collectTestCases(testSuite, testCaseWithProperties);
      } else if (FORMAT_2.equals(format)) {
        collectResultTestCases(testSuite, testCaseWithProperties);
      }
    }

    //Iterate through all the TestCases of a TestSuiteBean, so we can import everything
    for (TestSuiteBean testSuite : testCaseWithProperties.keySet()) {
      // List all the properties of the TestSuiteBean
      XMLImporterPropertiesBean testSuiteProperties = convertProperties(testSuite.getProperties());
      // If we had an error while processing the properties, we will skip to the next testSuite
      if (testSuiteProperties.getHasErrors()) {
        // A test property naming a key that does not exist sets the error flag, and the whole
        // suite, with all its cases, is left out of the result.
        continue;
      }
      // List all the  categories of the TestSuiteBean
      testSuiteProperties.concat(convertCategories(testSuite.getCategories()));

      // Iterate through all the TestCases
      for (TestCaseBean testCase : testCaseWithProperties.get(testSuite)) {
        String testPath = "";
        String summary = "";
        if (FORMAT_3.equals(format)) {
          // Format 3 builds the path from class and method, e.g. Shop.CartTests.AddItem with
          // summary AddItem; format 2 uses the full case name for both.
          testPath = testCase.getClassName() + "." + testCase.getMethodName();
          summary = testCase.getMethodName();
        } else if (FORMAT_2.equals(format)) {
          testPath = testCase.getName();
          summary = testCase.getName();
        }
        final String contextName;
        // E.g. id 1-1003 and name AddItem give "TestCase 1-1003 - AddItem".
        if (testCase.getId() != null) {
          contextName = "TestCase " + testCase.getId() + " - " + testCase.getName();
        } else {
          contextName = "TestCase " + testCase.getName();
        }

        XMLImporterPropertiesBean testCaseProperties = convertProperties(testCase.getProperties());
        if (testCaseProperties.getHasErrors()) {
          // The same error in a case's own properties skips only that case.
          continue;
        }

        // The case's categories, then its suite's properties and categories, are merged into the
        // case's set, so a suite-level requirement or label reaches every case in that suite.
        testCaseProperties.concat(convertCategories(testCase.getCategories()));

        //TestCaseProperties also take the TestSuiteProperties
        testCaseProperties.concat(testSuiteProperties);
        final Pair<String, Pair<ContextResultBean, TestInfoBean>> result = createResultPair(
            testCase,
            projectKey,
            testCaseProperties,
            contextName,
            summary,
            testPath
            );
        if (result != null) {
          List<ContextResultBean> contextResultBeans = new ArrayList<>();
          TestInfoBean testInfoBean;
          // A repeated key keeps the first case's info and adds the new labels and requirement
          // keys to it. E.g. two cases tied to PROJ-12, labelled smoke and regression, give one
          // run with labels smoke and regression and two contexts.
          if (results.containsKey(result.first())) {
            contextResultBeans = results.get(result.first()).first();
            testInfoBean = results.get(result.first()).second();
            Set<String> labels = testInfoBean.getLabels();
            labels.addAll(result.second().second().getLabels());
            testInfoBean.setLabels(labels);
            Set<String> requirementKeys = testInfoBean.getRequirementKeys();
            requirementKeys.addAll(result.second().second().getRequirementKeys());
            testInfoBean.setRequirementKeys(requirementKeys);
          } else {
            testInfoBean = result.second().second();
          }
          contextResultBeans.add(result.second().first());
          final Pair<List<ContextResultBean>, TestInfoBean> finalResults = Pair.nicePairOf(
              contextResultBeans,
              testInfoBean);
          results.put(result.first(), finalResults);
        }
      }
    }

    // HashMap order, not report order.
    for (String issueKey : results.keySet()) {
      testRuns.add(createTestRun(issueKey, results.get(issueKey)));
    }
    return testRuns;
  }

  private void collectTestCases(TestSuiteBean testSuite, Map<TestSuiteBean, List<TestCaseBean>> testCaseWithProperties) {
    // Depth-first: child suites are collected before the parent's own cases, and both lists must
    // be non-null because isEmpty is called on them. A suite holding both children and cases gets
    // its own entry with only its direct cases.
    if (!testSuite.getTestSuites().isEmpty()) {
      for (TestSuiteBean subTestSuite : testSuite.getTestSuites()) {
        collectTestCases(subTestSuite, testCaseWithProperties);
      }
    }

    if (!testSuite.getTestCases().isEmpty()) {
      testCaseWithProperties.put(testSuite, testSuite.getTestCases());
    }
  }

  private void collectResultTestCases(TestSuiteBean testSuite, Map<TestSuiteBean, List<TestCaseBean>> testCaseWithProperties) {
    // Format 2 keeps children and cases under the results element; a suite without one adds
    // nothing, and its subtree is not visited.
    if (testSuite.getResults() != null && !testSuite.getResults().getTestSuites().isEmpty()) {
      for (TestSuiteBean subTestSuite : testSuite.getResults().getTestSuites()) {
        collectResultTestCases(subTestSuite, testCaseWithProperties);
      }
    }

    if (testSuite.getResults() != null && !testSuite.getResults().getTestCases().isEmpty()) {
      testCaseWithProperties.put(testSuite, testSuite.getResults().getTestCases());
    }
  }

  /**
   * Aggregates the given properties into requirements, tests and labels
   */
  private XMLImporterPropertiesBean convertProperties(List<PropertiesBean> propertiesList) {
    XMLImporterPropertiesBean aggregateProperties = new XMLImporterPropertiesBean();
    for (PropertiesBean propertiesBean : propertiesList) {
      for (PropertyBean property : propertiesBean.getProperty()) {
        String name = property.getName();
        String value = property.getValue();

        // Processing requirement properties
        if (REQUIREMENT_KEY.equalsIgnoreCase(name)) {
          // A requirement value counts only if its normalized key names an existing issue that the
          // requirement service accepts. An unknown key is only logged and an existing
          // non-requirement is dropped silently; neither marks an error.
          if (value != null) {
            String requirementKey = normalizeValue(value);
            MutableIssue requirementIssue = ComponentAccessor.getIssueManager().getIssueObject(requirementKey);
            if (requirementIssue != null) {
              if (requirementService.isRequirementIssue(requirementIssue)) {
                aggregateProperties.addRequirement(requirementKey);
              }
            } else {
              logger.warn("Could not get requirement issue with key= " + requirementKey);
            }
          }
          // Requirement and test properties never also become labels.
          continue;
        }
        // Processing test properties
        if (TEST_KEY.equalsIgnoreCase(name)) {
          // Unlike a requirement, an unknown Test key sets the error flag, which makes
          // buildTestRuns skip the suite or case; an existing issue that is not a Test is dropped
          // silently.
          if (value != null) {
            String testKey = normalizeValue(value);
            final MutableIssue testIssue = ComponentAccessor.getIssueManager().getIssueObject(testKey);
            if (testIssue != null) {
              if (issueTypeService.isTest(testIssue)) {
                aggregateProperties.addTest(testIssue);
              }
            } else {
              aggregateProperties.setHasErrors(true);
              logger.warn("Could not get test issue with key " + testKey + ". Please make sure your Test Key exists in JIRA");
            }
          }
          continue;
        }

        // Processing labels
        if (value != null) {
          // For any other name the name itself is ignored and only a non-null value counts: it
          // becomes a requirement or Test if it is the key of such an issue, else a label. The
          // label keeps the raw value, not the normalized one.
          String labelName = value;
          String labelProcessed = normalizeValue(value);
          MutableIssue labelIssue = ComponentAccessor.getIssueManager().getIssueObject(labelProcessed);
          //a value that is the key of an existing Jira Issue may be a requirement or a test
          if (labelIssue != null) {
            //first: we need to check if it is a Requirement
            if (requirementService.isRequirementIssue(labelIssue)) {
              aggregateProperties.addRequirement(labelProcessed);
            } else if (issueTypeService.isTest(labelIssue)) {
              aggregateProperties.addTest(labelIssue);
            } else {
              //if it is not a Requirement or Test, there is no problem to add it as a Label.
              aggregateProperties.addLabel(labelName);
            }
          } else {
            aggregateProperties.addLabel(labelName);
          }
        }
      }
    }
    return aggregateProperties;
  }

  /**
   * Aggregates the given categories into requirements, tests and labels
   */
  private XMLImporterPropertiesBean convertCategories(List<CategoriesBean> categoriesList) {
    // Same classification as for property values, but categories never set the error flag, and a
    // category kept as a label is stored normalized, unlike a property label.
    XMLImporterPropertiesBean aggregateCategories = new XMLImporterPropertiesBean();
    for (CategoriesBean categoriesBean : categoriesList) {
      for (CategoryBean category : categoriesBean.getProperty()) {
        final String categoryName = category.getName();
        if (categoryName != null) {
          String categoryProcessed = normalizeValue(categoryName);
          MutableIssue categoryIssue = ComponentAccessor.getIssueManager().getIssueObject(categoryProcessed);

          //a category that is the key of an existing Jira Issue may be a requirement or a test
          if (categoryIssue != null) {
            //first: we need to check if it is a Requirement
            if (requirementService.isRequirementIssue(categoryIssue)) {
              aggregateCategories.addRequirement(categoryProcessed);
            } else if (issueTypeService.isTest(categoryIssue)) {
              aggregateCategories.addTest(categoryIssue);
            } else {
              //if it is not a Requirement or Test, there is no problem to add it as a Label.
              aggregateCategories.addLabel(categoryProcessed);
            }
          } else {
            aggregateCategories.addLabel(categoryProcessed);
          }
        }
      }
    }
    return aggregateCategories;
  }

  /**
   * Builds (key, (context, info)) for one case. The key is the first Test collected from the
   * merged properties, else an existing Test whose test path matches, else the test path itself.
   * Only in the last case are summary, definition and project filled in.
   */
  private Pair<String, Pair<ContextResultBean, TestInfoBean>> createResultPair(
      TestCaseBean testCase,
      String projectKey,
      XMLImporterPropertiesBean aggregateProperties,
      String contextName,
      String summary,
      String testPath) {
    final ContextResultBean context = new ContextResultBean();
    final TestInfoBean info = new TestInfoBean();
    final String finalTest;

    // ContextResult data
    if (contextName == null) {
      context.setName("-");
    } else {
      context.setName(contextName);
    }

    // A Test given in the properties takes precedence
    if (!aggregateProperties.getTests().isEmpty()) {
      finalTest = aggregateProperties.getTests().get(0).getKey();
    } else {
      // Check if the Test is already an issue, so we don't create a dynamic one
      final Issue testIssue = findTestIssue(testPath);
      if (testIssue != null) {
        finalTest = testIssue.getKey();
      } else {
        info.setSummary(summary);
        info.setGenericTestDefinition(testPath);
        info.setProjectKey(projectKey);
        finalTest = testPath;
      }
    }

    //Finally, we will set the requirementKeys and the labels
    info.setRequirementKeys(new HashSet<>(aggregateProperties.getRequirements()));
    info.setLabels(new HashSet<>(aggregateProperties.getLabels()));

    final TestRunStatus status;
    String log = "";
    if (
        PASSED_RESULT.equalsIgnoreCase(testCase.getResult())
        || SUCCESS_RESULT.equalsIgnoreCase(testCase.getResult())
    ) {
      status = NativeTestRunStatus.PASS;

    } else if (
        FAILED_RESULT.equalsIgnoreCase(testCase.getResult())
        || FAILURE_RESULT.equalsIgnoreCase(testCase.getResult())
        || ERROR_RESULT.equalsIgnoreCase(testCase.getResult())
    ) {
      status = NativeTestRunStatus.FAIL;

      // Message and stack trace are joined with no separator, e.g. "Expected 2" and "at Cart.Add"
      // give "Expected 2at Cart.Add"; with no failure element the log stays empty.
      if (testCase.getFailure() != null) {
        // Keep the failure message in the test run log.
        if (testCase.getFailure().getMessage() != null) {
          log += testCase.getFailure().getMessage().getMessage();
        }

        // Append the stack trace in case it exists.
        if (testCase.getFailure().getStackTrace() != null) {
          log += testCase.getFailure().getStackTrace().getStackTrace();
        }
      }

    } else {
      status = NativeTestRunStatus.TODO;

      // String description for ignored test case.
      if (testCase.getReason() != null && testCase.getReason().getMessage() != null) {
        log += testCase.getReason().getMessage().getMessage();
      }
    }

    // Unlike the JUnit converter, the log is always set, and it is empty for a passed case.
    context.setLog(log);
    context.setStatus(status.getName());

    // E.g. duration "0.25" gives 250000000 nanoseconds; longValue drops any fraction of a
    // nanosecond.
    final Double duration = parseDuration(testCase);
    if (duration != null) {
      context.setDuration(duration.longValue());
    }
    // We don't support evidences at this point
    context.setEvidences(new ArrayList<>());
    return Pair.nicePairOf(finalTest, Pair.nicePairOf(context, info));
  }

  /**
   * Same lookup as in the JUnit converter. It returns the lowest-key Test whose test path equals
   * the given one, or null when nothing matches or the search fails.
   */
  private Issue findTestIssue(String testPath) {
    final ApplicationUser applicationUser = UserUtil.getLoggedInUser();
    final String testPathEncoded = jqlStringSupport.encodeValue(testPath);
    final CustomField testPathCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH);
    final String testIssueType = issueTypeService.getIssueType(RavenIssueType.TEST).getId();
    final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
    queryBuilder
        .where()
        .issueType(testIssueType)
        .and()
        .addCondition("cf[" + testPathCF.getIdAsLong() + "]")
        .like(testPathEncoded);
    queryBuilder.orderBy().issueKey(SortOrder.ASC);
    Query query = queryBuilder.buildQuery();
    try {
      // The text search also matches paths that only contain the given one, so the hits are
      // compared with the path itself.
      List<Issue> issues =
          searchService
              .search(applicationUser, query, PagerFilter.getUnlimitedFilter())
              .getIssues();
      for (Issue issue : issues) {
        if (testPath.equals(issue.getCustomFieldValue(testPathCF))) {
          return issue;
        }
      }
      return null;
    } catch (SearchException e) {
      logger.error("An error has occurred while searching issues.", e);
      return null;
    }
  }

  /**
   * Parse the given TestCase's duration, or else its time, and convert it to a NANOseconds
   */
  private Double parseDuration(TestCaseBean testCase) {
    final Locale currentLocale = Locale.ROOT;
    final NumberFormat numberFormat = NumberFormat.getInstance(currentLocale);
    // Duration wins over time: an unparsable duration is logged and yields null without trying
    // time. Unlike the JUnit converter, an empty string is not filtered first, so it fails parsing
    // and is logged.
    if (testCase.getDuration() != null) {
      try {
        // Only a leading number is read, so "0.25 s" still gives 0.25.
        return numberFormat.parse(testCase.getDuration()).doubleValue() * 1000000000;
      } catch (NumberFormatException | ParseException e) {
        logger.error("Invalid duration: {}, locale: {}", testCase.getDuration(), currentLocale);
      }
    } else if (testCase.getTime() != null) {
      try {
        return numberFormat.parse(testCase.getTime()).doubleValue() * 1000000000;
      } catch (NumberFormatException | ParseException e) {
        logger.error("Invalid time: {}, locale: {}", testCase.getTime(), currentLocale);
      }
    }
    // Reached when neither value is present or when parsing failed.
    return null;
  }
}
