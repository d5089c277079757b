/*
 * Turns parsed TestNG results into an ExecutionResultBean whose test runs are grouped by test key
 * for one project. Control runs from convert through extractTestRuns and convertSuites, which
 * walks each suite's tests, classes and methods; before a suite's tests are walked, its groups are
 * turned into labels per class and method. Each non-config method becomes a context result plus
 * test info and is keyed by a test attribute, by a JQL match on its class.method name, or by that
 * name itself. One insertion-ordered map per call gathers results across all suites, and every key
 * in it becomes one test run.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.testng.AttributeBean;
import com.soldara.raven.beans.testng.ClassBean;
import com.soldara.raven.beans.testng.ExceptionBean;
import com.soldara.raven.beans.testng.FullStackTraceBean;
import com.soldara.raven.beans.testng.GroupBean;
import com.soldara.raven.beans.testng.GroupsBean;
import com.soldara.raven.beans.testng.MethodBean;
import com.soldara.raven.beans.testng.ParamBean;
import com.soldara.raven.beans.testng.ParamsBean;
import com.soldara.raven.beans.testng.SuiteBean;
import com.soldara.raven.beans.testng.TestBean;
import com.soldara.raven.beans.testng.TestMethodBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.labels.LabelsByClass;
import com.soldara.raven.service.executionresult.converter.model.labels.LabelsByMethod;
import com.soldara.raven.service.executionresult.converter.model.labels.LabelSet;
import com.soldara.raven.service.executionresult.converter.model.ContextTestResult;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.executionresult.converter.framework.TestNGExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNGExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter implements TestNGExecutionResultBeanConverter {

    private static final String FAIL_STATUS = "FAIL";
    private static final String PASS_STATUS = "PASS";

    public static final String REQUIREMENT_ATTRIBUTE = "requirement";
    public static final String LABELS_ATTRIBUTE = "labels";

    /**
     * Every character is a separator of its own (space, pipe, newline), and runs of separators
     * give no empty tokens, so "x | y" splits into x and y.
     */
    private static final String TEST_KEY_SEPARATORS = " |\n";
    private static final String TEST_ATTRIBUTE = "test";
    private static final String DESCRIPTION_ATTRIBUTE = "description";
    private static final String SUMMARY_ATTRIBUTE = "summary";


    private RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final JQLTestSearcherHelper jqlTestSearcherHelper;

    private static final Logger logger = LoggerFactory.getLogger(TestNGExecutionResultBeanConverterImpl.class);

    /**
     * The issue manager goes to the superclass and is also kept here for the key lookups done in
     * convertTestMethod.
     */
    public TestNGExecutionResultBeanConverterImpl(RavenIssueTypeService issueTypeService,
                                                  TestStatusManager testStatusManager,
                                                  IssueManager issueManager,
                                                  JQLTestSearcherHelper jqlTestSearcherHelper) {
        super(testStatusManager, issueManager);
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.jqlTestSearcherHelper = jqlTestSearcherHelper;
    }

    /**
     * Wraps the list of converted test runs in a new ExecutionResultBean; a null or suite-less
     * input yields a bean with an empty list.
     */
    @Override
    public ExecutionResultBean convert(String projectKey, TestNgResultsBean testNgResults) {

        ExecutionResultBean executionResultBean = new ExecutionResultBean();

        executionResultBean.setTests(extractTestRuns(projectKey, testNgResults));

        return executionResultBean;
    }

    private List<TestRunBean> extractTestRuns(final String projectKey, TestNgResultsBean testNgResults) {
        // Without any test suite in the execution results, an empty list of test runs is returned.

        List<SuiteBean> suiteBeans = Optional.ofNullable(testNgResults)
                                             .map(TestNgResultsBean::getSuiteList)
                                             .orElseGet(Collections::emptyList);

        // Both a null results bean and a null suite list have already been folded into an empty
        // list, so this one check covers them.
        if (CollectionUtils.isEmpty(suiteBeans)) {
            logger.info("testng-results doesn't have a suite.");
            return new ArrayList<>();
        }

        return convertSuites(projectKey, suiteBeans);
    }

    /**
     * Convert the suites and all the information inside: Tests, classes and the methods.
     * Convert all them in a pair as <identifier, testRun>
     * The identifier will be the mark if they belong or not to the same testRun
     */
    private List<TestRunBean> convertSuites(final String projectKey, List<SuiteBean> suiteBeans) {

        // Accumulator shared by all suites: a test key maps to every context result gathered for
        // it plus one TestInfoBean, and insertion order fixes the order of the returned runs.
        Map<String, Pair<List<ContextResultBean>,TestInfoBean>> testsByKey = new LinkedHashMap<>();

        for (SuiteBean suite : suiteBeans) {

            List<TestBean> testBeans = suite.getTestList();

            if (CollectionUtils.isEmpty(testBeans)) {
                logger.info("suite {} doesn't have tests. Ignoring this suite...", suite.getName());
                continue;
            }

            // Labels come only from the current suite's groups, so groups of one suite never label
            // methods of another.
            final LabelsByClass labelsByClass = collectLabels(suite.getGroups());

            convertTests(projectKey, suite, testBeans, labelsByClass, testsByKey);
        }

        ArrayList<TestRunBean> testRuns = new ArrayList<>();
        // One test run per key, in order of first appearance; results of the same key from
        // different suites or tests end up in the same run.
        testsByKey.forEach( (key, v) -> testRuns.add(buildTestRun(key, testsByKey.get(key))));

        return testRuns;
    }

    /**
     * Collect all information about labels from the groups and keep in the labelsByClass object
     */
    private LabelsByClass collectLabels(GroupsBean groupsBean) {

        // Builds a map of class name to method name to label set, e.g. groups smoke and fast both
        // listing method m of class C give C: m: {smoke, fast}.
        LabelsByClass labelsByClass = new LabelsByClass();

        if (groupsBean == null || CollectionUtils.isEmpty(groupsBean.getGroupList())) {
            logger.info("No groups to be converted into labels...");
            return labelsByClass;
        }

        for (GroupBean groupBean : groupsBean.getGroupList()) {

            for (MethodBean methodBean : groupBean.getMethodList()) {

                // Passes the class's existing map, or null on the first method of that class, so
                // later groups add to earlier ones instead of replacing them.
                LabelsByMethod labelsByMethod = addGroupLabels(groupBean, methodBean,
                        labelsByClass.getLabelsByMethod(methodBean.getMethodClass()));

                labelsByClass.putLabelsByMethod(methodBean.getMethodClass(), labelsByMethod);
            }

        }

        return labelsByClass;
    }

    /**
     * Keep groups in labelsByMethod definitions
     */
    private LabelsByMethod addGroupLabels(GroupBean groupBean, MethodBean methodBean, LabelsByMethod labelsByMethod) {

        // First method seen for this class: a fresh map holding just this group's name.
        if (labelsByMethod == null) {

            labelsByMethod = new LabelsByMethod();

            LabelSet labelSet = new LabelSet(Sets.newHashSet(groupBean.getName()));

            labelsByMethod.putLabelSet(methodBean.getName(), labelSet);

        } else {
            // The class is known but this method may not be yet, in which case labelSet is null
            // and mergeGroupLabels creates it.
            LabelSet labelSet = labelsByMethod.getLabelSet(methodBean.getName());

            labelSet = mergeGroupLabels(groupBean, labelSet);

            labelsByMethod.putLabelSet(methodBean.getName(), labelSet);
        }

        return labelsByMethod;
    }

    /**
     * Merge the group into a preexisted labelSet.
     * If the labelSet doesn't exists it initiates the object and add the group
     */
    private LabelSet mergeGroupLabels(GroupBean groupBean, LabelSet labelSet) {
        // Labels are keyed by method name alone, so overloads of the same name in one class share
        // a set; being a set, a repeated group name is stored once.
        if (labelSet == null) {
            labelSet = new LabelSet(Sets.newHashSet(groupBean.getName()));
        } else {
            labelSet.addLabel(groupBean.getName());
        }
        return labelSet;
    }

    /**
     * Convert all tests and group their results by test key.
     */
    private void convertTests(final String projectKey, SuiteBean suiteBean, List<TestBean> testBeans,
                              LabelsByClass labelsByClass, Map<String, Pair<List<ContextResultBean>,TestInfoBean>> issuesDefinitionsBySuite) {

        // Results are written into the caller's map, so keys already filled by earlier tests or
        // suites are extended here.
        for (TestBean testBean : testBeans) {

            List<ClassBean> classes = testBean.getTestClass();

            if (CollectionUtils.isEmpty(classes)) {
                logger.info("test {} doesn't have classes. Ignoring this test...", testBean.getName());
                continue;
            }

            Map<String, List<ContextTestResult>> testsByKey = convertClasses(projectKey, suiteBean,
                    testBean, classes, labelsByClass);

            testsByKey.forEach( (key, contextTestResults) -> {

                List<ContextResultBean> contextResults = new ArrayList<>();
                // Reuses the list already stored under the key, so the adds below append to it in
                // place.
                if(issuesDefinitionsBySuite.containsKey(key)) {
                    contextResults = issuesDefinitionsBySuite.get(key).first();
                }

                for(ContextTestResult contextTestResult : contextTestResults) {

                    contextResults.add(contextTestResult.getContextResult());
                    // The put sits inside the loop, so the TestInfoBean kept for a key is the one
                    // from the last result added; a key with an empty result list would not be
                    // stored, but convertTestMethods never produces one.
                    issuesDefinitionsBySuite.put(key, Pair.nicePairOf(contextResults, contextTestResult.getTestInfo()));
                }

            });
        }
    }

    /**
     * Convert classes and get the tests results from them
     */
    private Map<String, List<ContextTestResult>> convertClasses(final String projectKey, SuiteBean suiteBean, TestBean testBean,
                                        List<ClassBean> classes, LabelsByClass labelsByClass) {
        // Insertion-ordered so keys keep the order of classes and methods in the input.
        Map<String, List<ContextTestResult>> contextTestResultMap = new LinkedHashMap<>();

        for (ClassBean classBean : classes) {

            List<TestMethodBean> testMethods = classBean.getTestMethodList();

            if (CollectionUtils.isEmpty(testMethods)) {
                logger.info("class {} doesn't have test methods. Ignoring this class...", classBean.getName());
                continue;
            }

            // The lookup uses the class name from the test section, which must equal the
            // method-class string in the groups for labels to apply.
            LabelsByMethod labelsByMethod = labelsByClass != null ? labelsByClass.getLabelsByMethod(classBean.getName()) : null;

            Map<String, List<ContextTestResult>>  contextTestResults = convertTestMethods(projectKey, suiteBean, testBean,
                    classBean, testMethods, labelsByMethod);

            // When two classes in the same test yield the same key, their results are merged
            // under that key in encounter order.
            contextTestResults.forEach((key, results) ->
                    contextTestResultMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(results));
        }

        return contextTestResultMap;
    }

    /**
     * Return the full list of tests.
     * If the test doesn't exists the test will not be added in the response
     * @param labelsByMethod - the labels that was already collected from groups field
     */
    private Map<String, List<ContextTestResult>> convertTestMethods(String projectKey, SuiteBean suiteBean,
                                                                    TestBean testBean, ClassBean classBean,
                                                                    List<TestMethodBean> testMethods, LabelsByMethod labelsByMethod) {

        // Groups this class's results by key; two methods resolving to the same key share one list
        // in encounter order.
        LinkedHashMap<String, List<ContextTestResult>> contextTestResultMap = new LinkedHashMap<>();

        for (TestMethodBean testMethodBean : testMethods) {

            // Config methods are skipped; a null flag or any value other than "true" (ignoring
            // case) counts as a real test.
            if (testMethodBean.getIsConfig() != null && testMethodBean.getIsConfig().equalsIgnoreCase("true")) {
                continue;
            }

            // Labels from groups for this method name, or null when the suite's groups never
            // mention it.
            LabelSet labelSet = labelsByMethod != null ? labelsByMethod.getLabelSet(testMethodBean.getName()) : null;

            Optional<Pair<String,ContextTestResult>> issueDefinitionOptional = convertTestMethod(projectKey, suiteBean, testBean,
                    classBean, testMethodBean, labelSet);

            issueDefinitionOptional.ifPresent(contextTestResultPair -> {

                List<ContextTestResult> convertedContextTestResults =
                        contextTestResultMap.get(contextTestResultPair.first());

                // First result for this key within the class starts a new list.
                if(convertedContextTestResults == null)
                    convertedContextTestResults = Lists.newArrayList();

                convertedContextTestResults.add(contextTestResultPair.second());

                contextTestResultMap.put(contextTestResultPair.first(), convertedContextTestResults);
            });
        }

        return contextTestResultMap;
    }

    /**
     * Resolves one method to a key and builds its result; returns empty only when a test attribute
     * names an issue that is not of the TEST type.
     */
    private Optional<Pair<String,ContextTestResult>> convertTestMethod(String projectKey, SuiteBean suiteBean,
                                              TestBean testBean, ClassBean classBean,
                                              TestMethodBean testMethod, LabelSet labelSet) {

        ContextResultBean contextResultBean = new ContextResultBean();
        TestInfoBean testInfoBean = new TestInfoBean();

        // Names the context from suite, test and parameters, e.g. suite S, test T and params 1 and
        // a give "S - T(1,a)".
        contextResultBean.setName(
                buildTestName(suiteBean.getName(), testBean.getName(), testMethod.getParams()));

        String testKey;
        // The class.method name, e.g. C.m, used both for the JQL lookups and as the fallback key.
        String testName = joinNames(classBean.getName(), testMethod.getName());
        Optional<String> javaTestKeyOpt = findTestKey(testMethod);

          //Trying to find a known test key
        if (javaTestKeyOpt.isPresent()) {

            // Only the first token of the first non-blank test attribute is used; see findTestKey.
            testKey = javaTestKeyOpt.get();

            if (isTestIssue(testKey)) {

                // Searches for the given issue with the class.method name; without a match the
                // test info carries neither definition nor version id and only the key identifies
                // the test.
                Optional<IssueMatch> issueMatch = jqlTestSearcherHelper.findTestForIssue(testName,
                        issueManager.getIssueObject(testKey));

                if(issueMatch.isPresent()) {
                    // A match without a version id gets the class.method name as its definition;
                    // with one, the version id is set instead.
                    if(issueMatch.get().getTestVersionId() == null) {
                        testInfoBean.setDefinition(testName);
                    } else {
                        testInfoBean.setTestVersionId(issueMatch.get().getTestVersionId());
                    }
                }
            } else {
                //When the test is not found
                logger.info("test with test key {} not found. Ignoring this test...", testKey);
                // The whole method is dropped, so it adds no result and no key.
                return Optional.empty();
            }
        } else {

            //Trying to convert the test name
            Optional<IssueMatch> issueMatch = jqlTestSearcherHelper.findTest(testName, projectKey);

            if (issueMatch.isPresent()) {
                testKey = issueMatch.get().getTestKey();
                if(issueMatch.get().getTestVersionId() == null) {
                    testInfoBean.setDefinition(testName);
                } else {
                    testInfoBean.setTestVersionId(issueMatch.get().getTestVersionId());
                }
            }

            //When the test query doesn't match to any test and a creating is needed
            else {
                // The fallback key is the class.method name itself, so repeated runs of the same
                // method across tests and suites group together; the summary takes at most the
                // first 255 characters of the method name.
                testKey = testName;
                testInfoBean.setSummary(StringUtils.substring(testMethod.getName(), 0, 255));
                testInfoBean.setDefinition(testName);
                testInfoBean.setProjectKey(projectKey);
            }
        }

        // Applying requirements
        applyRequirements(testMethod, testInfoBean);
        // Runs after the key branches, so labels, summary and description from attributes override
        // what those branches set, e.g. a summary attribute replaces the truncated method name.
        applyLabels(testMethod, testInfoBean);
        applySummary(testMethod, testInfoBean);
        applyDescription(testMethod, testInfoBean);

        // Group labels are added on top of attribute labels rather than replacing them.
        if (labelSet != null) {
            Set<String> labels = testInfoBean.getLabels();
            if (labels != null) {
                labels.addAll(labelSet.getLabels());
            } else {
                testInfoBean.setLabels(labelSet.getLabels());
            }
        }

        // The status object maps to its name and the log to the failure text.
        Pair<TestRunStatus, String> status = getStatusAndLog(testMethod);
        contextResultBean.setLog(status.second());
        contextResultBean.setStatus(status.first().getName());


        // The parsed value times one million is truncated to a long, e.g. "12.5" gives 12500000;
        // an unparsable or blank duration leaves the duration unset.
        getDurationNanos(testMethod)
                .ifPresent(aDouble -> contextResultBean.setDuration(aDouble.longValue()));


        // No evidences come from TestNG results, so the list is always empty.
        contextResultBean.setEvidences(new ArrayList<>());

        // Blank timestamps become null rather than empty strings.
        contextResultBean.setStartedAt(StringUtils.defaultIfBlank(testMethod.getStartedAt(), null));
        contextResultBean.setFinishedAt(StringUtils.defaultIfBlank(testMethod.getFinishedAt(), null));

        return Optional.of(Pair.nicePairOf(testKey, new ContextTestResult(contextResultBean, testInfoBean)));
    }

    /**
     * True only when the issue found under the current key has the TEST issue type.
     */
    private boolean isTestIssue(@NotNull String issueKey) {
        return issueTypeService.isIssueOfType(
                issueManager.getIssueByCurrentKey(issueKey),
                RavenIssueType.TEST
        );
    }

    /**
     * Finds a test key present in the results, defined with an attribute with the same name as {@link
     * #TEST_ATTRIBUTE}
     */
    private Optional<String> findTestKey(TestMethodBean testMethod) {

        // A null method or a missing or empty attribute list yields no key, which sends the caller
        // to the name-based search.
        if (testMethod == null || testMethod.getAttributes() == null
                || testMethod.getAttributes().getAttributeList() == null
                || testMethod.getAttributes().getAttributeList().isEmpty()) {
            return Optional.empty();
        }

        // Only attributes named test with non-blank values count; each is split on the separators,
        // whitespace inside tokens is stripped and the first token overall wins, e.g. "x | y"
        // gives x. A value made only of separators gives no tokens, so the next test attribute is
        // tried.
        return testMethod.getAttributes()
                .getAttributeList()
                .stream()
                .filter(bean -> StringUtils.equals(bean.getName(), TEST_ATTRIBUTE)
                        && StringUtils.isNotBlank(bean.getValue()))
                .flatMap(bean -> Arrays.stream(StringUtils.split(bean.getValue(), TEST_KEY_SEPARATORS)))
                .map(StringUtils::deleteWhitespace)
                .findFirst();
    }

    /**
     * Looks for all attributes with name equals to {@link #LABELS_ATTRIBUTE} and adds to the {@code testInfoBean}
     */
    private void applyLabels(TestMethodBean testMethod, TestInfoBean testInfoBean) {

        // Gathers labels from all labels attributes; a non-empty result replaces any labels
        // already on the test info.
        Set<String> labels = getAttributeValues(testMethod, LABELS_ATTRIBUTE, TEST_KEY_SEPARATORS);

        if (testInfoBean != null && !labels.isEmpty()) {
            testInfoBean.setLabels(labels);
        }

    }

    /**
     * Looks for all attributes with name equals to {@link #REQUIREMENT_ATTRIBUTE} and adds to the
     * {@code testInfoBean}
     */
    private void applyRequirements(TestMethodBean testMethod, TestInfoBean testInfoBean) {
        // Requirement keys from all requirement attributes are set only when at least one token is
        // found.
        Set<String> requirementKeys = getAttributeValues(testMethod, REQUIREMENT_ATTRIBUTE, TEST_KEY_SEPARATORS);
        if (testInfoBean != null && !requirementKeys.isEmpty()) {
            testInfoBean.setRequirementKeys(requirementKeys);

        }
    }

    /**
     * Looks for an attribute with name equals to {@link #DESCRIPTION_ATTRIBUTE} and adds to the {@code testInfoBean}
     */
    private void applyDescription(TestMethodBean testMethod, TestInfoBean testInfoBean) {
        // Only the first non-blank description attribute is used, trimmed.
        getAttributeValue(testMethod, DESCRIPTION_ATTRIBUTE)
                .ifPresent(testInfoBean::setDescription);
    }

    /**
     * Looks for an attribute with name equals to {@link #SUMMARY_ATTRIBUTE} and adds to the {@code testInfoBean}
     */
    private void applySummary(TestMethodBean testMethod, TestInfoBean testInfoBean) {
        // Only the first non-blank summary attribute is used, trimmed, and it overrides any
        // summary set earlier.
        getAttributeValue(testMethod, SUMMARY_ATTRIBUTE)
                .ifPresent(testInfoBean::setSummary);
    }

    /**
     * Splits every matching attribute value on the delimiters and collects the tokens into a set,
     * so duplicates collapse, e.g. "a b|a" gives {a, b}; tokens are not trimmed beyond the
     * splitting.
     */
    private Set<String> getAttributeValues(TestMethodBean testMethod, String attributeName, String delimiters) {

        if (StringUtils.isBlank(attributeName) || hasNoAttributes(testMethod)) {
            return Collections.emptySet();
        }

        return testMethod.getAttributes()
                .getAttributeList()
                .stream()
                .filter(bean -> StringUtils.equals(bean.getName(), attributeName)
                        && StringUtils.isNotBlank(bean.getValue()))
                .map(bean -> StringUtils.split(bean.getValue(), delimiters))
                .flatMap(Arrays::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Unlike getAttributeValues, the value is kept whole rather than split, and only trimmed.
     */
    private Optional<String> getAttributeValue(TestMethodBean testMethod, String attributeName) {

        if (StringUtils.isBlank(attributeName) || hasNoAttributes(testMethod)) {
            return Optional.empty();
        }

        return testMethod.getAttributes()
                .getAttributeList()
                .stream()
                .filter(bean -> StringUtils.equals(bean.getName(), attributeName)
                        && StringUtils.isNotBlank(bean.getValue()))
                .map(AttributeBean::getValue)
                .map(StringUtils::trim)
                .findFirst();
    }

    /**
     * Expects a non-null method; true when the attribute container or its list is null or empty.
     */
    private boolean hasNoAttributes(TestMethodBean testMethod) {
        return testMethod.getAttributes() == null
                || testMethod.getAttributes().getAttributeList() == null
                || testMethod.getAttributes().getAttributeList().isEmpty();
    }

    /**
     * Parts are joined with no separator, so a blank test name gives "S - " followed by the params
     * part, a blank suite gives "T(1,a)", and both blank leave only the params part, which may be
     * empty.
     */
    private String buildTestName(String suiteName, String testName, ParamsBean params) {
        String paramsPart = formatParams(params);
        if (StringUtils.isNotBlank(suiteName) && StringUtils.isNotBlank(testName)) {
            return StringUtils.join(suiteName, " - ", testName, paramsPart);
        } else if (StringUtils.isNotBlank(suiteName)) {
            return StringUtils.join(suiteName, " - ", paramsPart);
        } else if (StringUtils.isNotBlank(testName)) {
            return StringUtils.join(testName, paramsPart);
        } else {
            return paramsPart;
        }
    }

    /**
     * Returns an empty string without parameters; otherwise trimmed, non-null values joined by
     * commas inside parentheses, so a list whose values are all null still gives "()".
     */
    private String formatParams(ParamsBean params) {
        if (params == null || CollectionUtils.isEmpty(params.getParamBeanList())) {
            return StringUtils.EMPTY;
        }

        String paramValues = params
                .getParamBeanList()
                .stream()
                .map(ParamBean::getValue)
                .filter(Objects::nonNull)
                .map(valueBean -> StringUtils.trim(valueBean.getValue()))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));


        return StringUtils.join("(", paramValues, ")");
    }

    /**
     * Plain concatenation, e.g. class C and method m give C.m.
     */
    private String joinNames(String className, String testName) {
        return className + "." + testName;
    }

    private Pair<TestRunStatus, String> getStatusAndLog(TestMethodBean testMethod) {

        NativeTestRunStatus testRunStatus;

        if (FAIL_STATUS.equalsIgnoreCase(testMethod.getStatus())) {
            testRunStatus = NativeTestRunStatus.FAIL;
        } else if (PASS_STATUS.equalsIgnoreCase(testMethod.getStatus())) {
            testRunStatus = NativeTestRunStatus.PASS;
        } else {
            testRunStatus = NativeTestRunStatus.TODO;
        }

        return Pair.nicePairOf(testRunStatus, getFailureLog(testMethod));
    }

    /**
     * Starts from an empty log; the exception message is used first and a full stack trace, when
     * present, replaces it.
     */
    private String getFailureLog(TestMethodBean testMethod) {
        String failureLog = "";

        if (testMethod.getException() == null) {
            return failureLog;
        }

        if (testMethod.getException().getMessage() != null) {
            failureLog = testMethod.getException().getMessage().getMessage();
        }

        ExceptionBean exceptionBean = testMethod.getException();
        FullStackTraceBean fullStackTraceBean = exceptionBean != null ? exceptionBean.getFullStackTrace() : null;

        if (exceptionBean != null && fullStackTraceBean != null && fullStackTraceBean.getFullStackTrace() != null) {
            failureLog = testMethod.getException().getFullStackTrace().getFullStackTrace();
        }
        return failureLog;
    }

    private Optional<Double> getDurationNanos(TestMethodBean testMethod) {
        String duration = testMethod.getDuration();

        if (StringUtils.isNotBlank(duration)) {

            // Parsing follows the JVM default locale, so the decimal and grouping characters
            // accepted depend on where the import runs.
            Locale locale = Locale.getDefault();
            NumberFormat numberFormat = NumberFormat.getInstance(locale);
            try {
                // NumberFormat reads the longest leading number and ignores trailing text, so only
                // input that does not start with a number raises ParseException.
                return Optional.of(numberFormat.parse(duration).doubleValue() * 1e6);
            } catch (NumberFormatException | ParseException e) {
                // Logged and swallowed, so a bad duration never stops the conversion.
                logger.error("Invalid time {}, locale {}", duration, locale);
            }
        }

        return Optional.empty();
    }
}
