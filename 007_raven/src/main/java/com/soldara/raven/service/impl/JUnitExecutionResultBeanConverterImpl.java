/*
 * Turns parsed JUnit test suites into one ExecutionResultBean whose test runs are grouped by Test.
 * convert hands the suites to buildTestRuns, which builds a test path for every test case and asks
 * createResultPair for a context result and its test info. createResultPair uses findTestIssue to
 * reuse an existing Test issue whose test path field equals that path, and uses parseTime for the
 * duration. Results that share a key are collected into one list, and each group becomes a test
 * run through the inherited createTestRun. The key is the issue key, or the bare test path when no
 * Test issue exists.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.junit.TestCaseBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.JUnitExecutionResultBeanConverter;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.CustomFieldUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JUnitExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter
    implements JUnitExecutionResultBeanConverter
{
  private final RavenIssueTypeService issueTypeService;
  private final SearchService searchService;
  private final JqlStringSupport jqlStringSupport;
  private static final Logger logger = LoggerFactory.getLogger(JUnitExecutionResultBeanConverterImpl.class);

  public JUnitExecutionResultBeanConverterImpl(
      RavenIssueTypeService issueTypeService,
      TestStatusManager statusManager,
      SearchService searchService,
      JqlStringSupport jqlStringSupport,
      IssueManager issueManager)
  {
    super(statusManager, issueManager);
    this.issueTypeService = issueTypeService;
    this.searchService = searchService;
    this.jqlStringSupport = jqlStringSupport;
  }

  @Override
  public ExecutionResultBean convert(String projectKey, TestSuiteBean... testSuites)
  {
    final ExecutionResultBean result = new ExecutionResultBean();
    result.setTests(buildTestRuns(projectKey, testSuites));
    return result;
  }

  private List<TestRunBean> buildTestRuns(String projectKey, TestSuiteBean... testSuites)
  {
    final List<TestRunBean> testRuns = new ArrayList<>();
    // Keyed by issue key or, for Tests not yet in Jira, by test path; each value holds every
    // context result for that key plus the info of the latest case seen with it.
    final Map<String, Pair<List<ContextResultBean>, TestInfoBean>> results = new HashMap<>();

    for (TestSuiteBean testSuite : testSuites) {
      final List<TestCaseBean> testCases = testSuite.getTestCases();
      // Suites with a null or empty case list are logged and skipped, so they add no context and
      // no run; the loop goes on with the next suite.
      if (testCases == null) {
        logger.error("Test Case list is null, could not retrieve tests");
        continue;
      } else if (testCases.isEmpty()) {
        logger.error("Test Case list is empty, there are no tests in elements list");
        continue;
      }
      final String contextName;
      // The context name tells where a result came from, e.g. id 0 and name Login give "TestSuite
      // 0 - Login", and without an id just "TestSuite Login".
      if (testSuite.getId() != null) {
        contextName = "TestSuite " + testSuite.getId() + " - " + testSuite.getName();
      } else {
        contextName = "TestSuite " + testSuite.getName();
      }

      for (TestCaseBean testCase : testCases) {
        final String testPath;
        // From here on we differ between having the name and the class set or just the name
        if (testCase.getClassname() != null) {
          testPath = testCase.getClassname() + "." + testCase.getName();
        } else {
          testPath = testSuite.getName() + "." + testCase.getName();
        }
        final Pair<String, Pair<ContextResultBean, TestInfoBean>> result = createResultPair(
            testCase,
            contextName,
            testPath,
            projectKey);
        if (result != null) {
          List<ContextResultBean> contextResultBeans = new ArrayList<>();
          // A key already seen appends to its existing list, e.g. com.x.LoginTest.valid in two
          // suites gives one run with two contexts; the stored info is then replaced by this
          // case's info.
          if (results.containsKey(result.first())) {
            contextResultBeans = results.get(result.first()).first();
          }

          contextResultBeans.add(result.second().first());
          final Pair<List<ContextResultBean>, TestInfoBean> finalResults = Pair.nicePairOf(
              contextResultBeans,
              result.second().second());
          results.put(result.first(), finalResults);
        }
      }
    }

    // HashMap iteration order, so runs do not follow report order.
    for (String issueKey : results.keySet()) {
      testRuns.add(createTestRun(issueKey, results.get(issueKey)));
    }
    return testRuns;
  }

  /**
   * Builds (key, (context, info)) for one case. For an existing Test issue the key is its issue
   * key and the info is left unfilled; otherwise the test path is the key and the info carries
   * summary, definition and project for a Test defined from that path.
   */
  private Pair<String, Pair<ContextResultBean, TestInfoBean>> createResultPair(
      TestCaseBean testCase,
      String contextName,
      String testPath,
      String projectKey)
  {
    final ContextResultBean context = new ContextResultBean();
    final TestInfoBean info = new TestInfoBean();
    final String issueKey;

    // ContextResult data
    if (contextName == null) {
      context.setName("-");
    } else {
      context.setName(contextName);
    }

    // Check if the Test is already an issue, so we don't create a dynamic one
    final Issue issue = findTestIssue(testPath);
    if (issue != null) {
      issueKey = issue.getKey();
    } else {
      info.setSummary(testCase.getName());
      info.setGenericTestDefinition(testPath);
      info.setProjectKey(projectKey);
      issueKey = testPath;
    }

    final TestRunStatus status;
    String log = "";
    // Typical report has either a failure or an error element if test failed. Failure is assertion
    // errors.
    if (null != testCase.getError()) {
      status = NativeTestRunStatus.FAIL;
      if (testCase.getError().getMessage() != null) {
        log = testCase.getError().getMessage();
      }
      // A detailed message overrides the short message when both exist; with neither, the log is
      // the empty string.
      if (testCase.getError().getDetailedMessage() != null) {
        log = testCase.getError().getDetailedMessage();
      }
      context.setLog(log);
    } else if (null != testCase.getFailure()) {
      status = NativeTestRunStatus.FAIL;
      if (testCase.getFailure().getMessage() != null) {
        log = testCase.getFailure().getMessage();
      }
      if (testCase.getFailure().getDetailedMessage() != null) {
        log = testCase.getFailure().getDetailedMessage();
      }
      context.setLog(log);
    } else if (null != testCase.getSkipped()) {
      status = NativeTestRunStatus.TODO;
      if (testCase.getSkipped().getMessage() != null) {
        log = testCase.getSkipped().getMessage();
      }
      if (testCase.getSkipped().getDetailedMessage() != null) {
        log = testCase.getSkipped().getDetailedMessage();
      }
      context.setLog(log);
    } else {
      status = NativeTestRunStatus.PASS;
    }
    context.setStatus(status.getName());

    // Seconds become nanoseconds and longValue drops the fraction, e.g. time "1.5" gives
    // 1500000000; with no parsable time the duration is not set at all.
    final Double duration = parseTime(testCase);
    if (duration != null) {
      context.setDuration(duration.longValue());
    }
    // We don't support evidences at this point
    context.setEvidences(new ArrayList<>());
    return Pair.nicePairOf(issueKey, Pair.nicePairOf(context, info));
  }

  /**
   * Returns the first Test issue, ordered by ascending key, whose test path field equals the given
   * path, or null. The search runs as the current user, so issues that user cannot see are never
   * found. A search failure is logged and treated the same as no match.
   */
  private Issue findTestIssue(String testPath)
  {
    final ApplicationUser applicationUser = UserUtil.getLoggedInUser();
    // encodeValue quotes the path where JQL needs it, so a path with spaces or reserved characters
    // stays a single value in the query.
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
        // The comparison is exact and case-sensitive; a field value that is not a String never
        // matches.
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
   * Parse the given TestCaseBean's time and convert it to a NANOseconds
   */
  private Double parseTime(TestCaseBean testCase) {
    Double convertedTime = null;
    // isNotEmpty covers both null and "", and either leaves the result null.
    if (StringUtils.isNotEmpty(testCase.getTime())) {
      final Locale currentLocale = Locale.ROOT;
      // Parsing uses the root locale, as the report writes "1.5" with a dot decimal whatever the
      // server's default locale is.
      final NumberFormat numberFormat = NumberFormat.getInstance(currentLocale);
      try {
        // NumberFormat.parse reads the longest leading number and ignores the rest, so "2.5s"
        // gives 2.5; only text with no leading number throws ParseException, which is logged and
        // leaves the result null.
        convertedTime = numberFormat.parse(testCase.getTime()).doubleValue() * 1000000000;
      } catch (NumberFormatException | ParseException e) {
        logger.error("Invalid time: {}, locale: {}", testCase.getTime(), currentLocale);
      }
    }
    return convertedTime;
  }
}
