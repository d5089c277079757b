/*
 * Converts parsed Robot suites into an ExecutionResultBean whose test runs are keyed by a Jira
 * issue key or, failing that, by a dotted test path. collectTests first flattens nested suites,
 * rewriting child suite names into dotted paths. buildTestPair then turns each keyword of each
 * test into one context result. It matches a test to a Jira Test issue by its tags, then by the
 * test path custom field, and keeps tags that name Test or requirement issues out of the labels.
 * Contexts that share a key are merged, and the inherited buildTestRunBean turns each key into one
 * TestRunBean.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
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
import com.google.common.collect.Lists;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.robot.KeywordBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.robot.TagBean;
import com.soldara.raven.beans.robot.TestBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RobotExecutionResultBeanConverter;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.CustomFieldUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is a Robot Execution Result Bean Converter Implementation
 * 
 *
 */
public class RobotExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter implements RobotExecutionResultBeanConverter {

    private static final String PASS_STATUS = "PASS";
    private static final String FAIL_STATUS = "FAIL";
    
    private final RavenIssueTypeService issueTypeService;
    private final SearchService searchService;
    private final RequirementService requirementService;
    private final JqlStringSupport jqlStringSupport;
    private final IssueService issueService;
    
    private static final Logger log = LoggerFactory.getLogger(JUnitExecutionResultBeanConverterImpl.class);

    /**
     * Constructor
     */
    public RobotExecutionResultBeanConverterImpl(TestStatusManager testStatusManager,
            RequirementService requirementService, RavenIssueTypeService issueTypeService, SearchService searchService,
            IssueService issueService, JqlStringSupport jqlStringSupport, IssueManager issueManager) {
        super(testStatusManager, issueManager);
        this.requirementService = requirementService;
        this.issueTypeService = issueTypeService;
        this.searchService = searchService;
        this.jqlStringSupport = jqlStringSupport;
        this.issueService = issueService;
    }
    
    @Override
    public ExecutionResultBean convert(String testPlanKey, SuiteBean ... suites) {
        ExecutionResultBean result = new ExecutionResultBean();
        result.setTests(buildTestRuns(testPlanKey, suites));
        return result;
    }

    /** Build TestRun Beans to populate the Execution results */
    private List<TestRunBean> buildTestRuns(String testPlanKey, SuiteBean ... suiteBeans) {
        // Keyed by issue key or fallback path; each value holds every context gathered for that
        // key plus the test info taken from its first keyword.
        Map<String, Pair<List<ContextResultBean>, TestInfoBean>> testRunSet = new HashMap<>();
        Map<SuiteBean, List<TestBean>> allTestBeans = new HashMap<>();
        List<TestRunBean> res = new ArrayList<>();

        // collectTests renames nested suites in place, so the input beans are changed and
        // converting the same beans a second time would prefix the names again.
        for (SuiteBean entry : suiteBeans) {
            this.collectTests(entry, allTestBeans);
        }
                
        // HashMap iteration means the order of the returned runs does not follow the input order.
        for (SuiteBean suite : allTestBeans.keySet()) {
            for (TestBean testBean : allTestBeans.get(suite)) {
                // Suite names are already dotted by collectTests, so a test Login in suite Child
                // under Root gives the path Root.Child.Login.
                String testName = suite.getName() + "." + testBean.getName();
                String path = testName;
                String summary = "TestCase " + testBean.getId() + " - " + testBean.getName();
                
                // Each keyword yields its own context, so a test with three keywords adds three
                // contexts under one key.
                for (KeywordBean keyword : testBean.getKws()) {
                    
                    Pair<String, Pair<ContextResultBean, TestInfoBean>> testPair = buildTestPair(testBean,
                            keyword, testPlanKey, summary, testBean.getName(), path);
                    
                    if (testPair != null) { 
                        
                        List<ContextResultBean> contexts = new ArrayList<>();
                        TestInfoBean testInfo = new TestInfoBean();
                        
                        // When the key is already present, the stored list and info are reused, so
                        // the info from the first keyword wins and later keywords only add
                        // contexts.
                        if (testRunSet.containsKey(testPair.first())) {
                            contexts = testRunSet.get(testPair.first()).first();
                            testInfo = testRunSet.get(testPair.first()).second();
                            testInfo.setRequirementKeys(testInfo.getRequirementKeys());
                        } else {
                            testInfo = testPair.second().second();
                        }
                        
                        contexts.add(testPair.second().first());                        
                        // The pair is rebuilt and put back each time, but the list inside is the
                        // same object, so earlier contexts are kept.
                        Pair<List<ContextResultBean>, TestInfoBean> testRun = Pair.nicePairOf(contexts, testInfo);                        
                        testRunSet.put(testPair.first(), testRun);
                    }
                    
                }

            }
        }

        // There is one run bean per distinct key, so two Robot tests that resolve to the same Jira
        // issue end up merged into a single run.
        for (String key : testRunSet.keySet()) {
            res.add(buildTestRunBean(key, testRunSet.get(key)));
        }
        
        return res;
    }
    
    /**
     * Since the tests are grouped in suites, its necessary to collect all the tests, separated by suite
     * Note: This function is recursive.
     * 
     * @param suiteBean Suite to search for tests
     * @param allTests Map where all tests are stored, by suite
     */
    private void collectTests(SuiteBean suiteBean, Map<SuiteBean, List<TestBean>> allTests) {
        // Children are visited before the parent is stored; a suite with no tests of its own never
        // becomes a map key, though its children still may.
        if (!suiteBean.getSuites().isEmpty()) {
            for (SuiteBean childSuite : suiteBean.getSuites()) {
                String name = childSuite.getName();
                // The child is renamed to parent.child before recursing, so grandchildren receive
                // the full path: Root, then Root.Child, then Root.Child.Leaf.
                childSuite.setName(suiteBean.getName() + "." + name);
                this.collectTests(childSuite, allTests);
            }
        }
        if (!suiteBean.getTests().isEmpty()) {
            allTests.put(suiteBean, suiteBean.getTests());
        }
    }
    
    /** Build the TestRun Bean in pair <E: jira key, paired_list <E: ContextResultBean, E: TestInfoBean>> */
    private Pair<String, Pair<ContextResultBean, TestInfoBean>> buildTestPair(TestBean test, 
            KeywordBean keyword, String testPlanKey, String testDescription, String testId, String path) {

        // Builds one context for this keyword plus a fresh TestInfoBean; the caller keeps only the
        // first info for each key.
        ContextResultBean context = new ContextResultBean();

        TestInfoBean testInfo = new TestInfoBean();

        if (testDescription == null) {
            context.setName("-");
        } else {
            context.setName(keyword.getName());
        }
        
        Issue testIssue = null;
        List<TagBean> lookupTags = new ArrayList<>();
        // lookupTags collects the tags used for matching, so they can be excluded from the labels
        // below.
        testIssue = findTestIssue(test, lookupTags);
        String testKey;
        // The path lookup is tried only when no tag names a Test issue.
        if (testIssue == null) {
            testIssue = findTestIssueByPath(path);
        }
        if (testIssue != null) {
            testKey = testIssue.getKey();
        } else {
            testKey = path;
            testInfo.setSummary(testId);
            testInfo.setGenericTestDefinition(path);
            testInfo.setProjectKey(testPlanKey);
        }

        List<String> requirementKeys = findRequirementKeys(test, lookupTags);
        testInfo.setRequirementKeys(new HashSet<>(requirementKeys));

        // Build Labels
        List<String> tagsResult = Lists.newArrayList();
        // Tags not used to find the Test issue or a requirement become labels; the set collapses
        // duplicates.
        for (TagBean tag : test.getTags().getTags()) {
            if (!lookupTags.contains(tag)) {
                tagsResult.add(tag.getTag());
            }
        }
        testInfo.setLabels(new HashSet<String>(tagsResult));

        String errorMsg = "";
        TestRunStatus status;
        if (PASS_STATUS.equalsIgnoreCase(keyword.getStatus().getStatus())) {
            status = NativeTestRunStatus.PASS;
        } else if (FAIL_STATUS.equalsIgnoreCase(keyword.getStatus().getStatus())) {
            status = NativeTestRunStatus.FAIL;
            if (!test.getTestStatusBean().getErrorMessage().isEmpty()) {
                errorMsg += test.getTestStatusBean().getErrorMessage();
            }
        } else {
            status = NativeTestRunStatus.TODO;
        }

        context.setLog(errorMsg);
        context.setStatus(status.getName());
        // This uses the keyword's own timing, not the test's; calculateDuration sets the unit.
        context.setDuration(calculateDuration(keyword).longValue());
        context.setEvidences(new ArrayList<>());

        return Pair.nicePairOf(testKey, Pair.nicePairOf(context, testInfo));
    }
    
    /** Get all Requirement Keys from test tags */
    private List<String> findRequirementKeys(TestBean test, List<TagBean> lookupTags) {
        // Each tag is upper-cased and looked up as an issue key; tags that resolve to requirement
        // issues are both returned and recorded in lookupTags.
        List<String> result = new ArrayList<>();
        
        if (test != null) {
            for (TagBean tag : test.getTags().getTags()) {
                MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(tag.getTag().toUpperCase());
                if (issue != null) {
                    if (requirementService.isRequirementIssue(issue)) {
                        result.add(issue.getKey());
                        lookupTags.add(tag);
                    }
                }
            }
        }

        return result;
    }
    
    /** Search for a test_issue using encoding */
    private Issue findTestIssueByPath(String path) {
        // The search runs as the logged-in user, so issues that user cannot see are not found.
        ApplicationUser user = UserUtil.getLoggedInUser();
        String encodedPath = this.jqlStringSupport.encodeValue(path);
        CustomField field = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH);
        String testIssueTypeId = this.issueTypeService.getIssueType(RavenIssueType.TEST).getId();

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // The like clause does a text match on the path custom field and may return near matches;
        // the exact comparison below picks the real one.
        builder.where().issueType(testIssueTypeId).and().addCondition("cf[" + field.getIdAsLong() + "]").like(encodedPath);
        // Ascending key order means that when several issues hold exactly the same path, the
        // lowest key is returned.
        builder.orderBy().issueKey(SortOrder.ASC);

        final Query query = builder.buildQuery();

        try {
            final List<Issue> issues = searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();

            switch (issues.size()) {
                case 0:
                    return null;
                default:
                    for (Issue issue : issues) {
                        if (path.equals(issue.getCustomFieldValue(field))) {
                            return issue;
                        }
                    }
                    return null;
            }
        } catch (final SearchException e) {
            log.error("An error has occurred while searching issues.", e);
            return null;
        }
    }

    /** Search for a test issue among the test tags */
    private Issue findTestIssue(TestBean test, List<TagBean> lookupTags) {
        Issue testIssue = null;
        
        // Every tag is checked; if more than one names a Test issue the last one wins, but all of
        // them are added to lookupTags.
        for (TagBean tag : test.getTags().getTags()) {
            IssueService.IssueResult issueResult = this.issueService.getIssue(
                    UserUtil.getLoggedInUser(), tag.getTag().toString().toUpperCase());
            if (issueResult.getIssue() != null
                    && issueTypeService.isIssueOfType(issueResult.getIssue(), RavenIssueType.TEST)) {
                lookupTags.add(tag);
                testIssue = issueResult.getIssue();
            }
        }
        return testIssue;
    }
    
    /** Calculate Duration from KeywordBean */
    private Double calculateDuration(KeywordBean keyword) {
        Date ts1 = null;
        Date ts2 = null;
        // SimpleDateFormat is not thread-safe, so a new instance per call keeps calls independent.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        long duration = 0;

        try {
            ts1 = formatter.parse(keyword.getStatus().getStarttime());
            ts2 = formatter.parse(keyword.getStatus().getEndtime());
            duration = ts2.getTime() - ts1.getTime();
        } catch (ParseException e) {
            log.error("An error has occurred while parsing Date time format for keyword duration. ", e);
        }

        BigDecimal durationBD = new BigDecimal(duration);
        // Milliseconds are scaled by 1E06 to nanoseconds: timestamps 1.5 s apart give 1500 ms, and
        // the method returns 1.5E9.
        return durationBD.doubleValue() * 1E06;
    }
}
