/*
 * Turns Robot Framework suite trees into an ExecutionResultBean whose test runs are keyed by a
 * resolved test issue key or, failing that, by the dotted suite-and-test name. Nested suites are
 * flattened first, then a TestDescriptor is built per test, linking it to an issue through its
 * tags or a JQL search. The test's keywords, IF branches and FOR loops are then walked in order by
 * mutually recursive add* methods. They share an ordered map from run key to step list, so tests
 * resolving to the same key merge into one run. Once the walk ends, each key's steps and
 * TestInfoBean go to the inherited toTestRunBean, with the test's message as the run comment.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.robot.BranchBean;
import com.soldara.raven.beans.robot.ConditionalBean;
import com.soldara.raven.beans.robot.IterationBean;
import com.soldara.raven.beans.robot.KeywordBean;
import com.soldara.raven.beans.robot.KeywordMsgBean;
import com.soldara.raven.beans.robot.LoopBean;
import com.soldara.raven.beans.robot.StatusBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.robot.TagBean;
import com.soldara.raven.beans.robot.TestBean;
import com.soldara.raven.beans.robot.TestMsgBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.executionresult.converter.framework.RobotExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Robot Framework suite results into an ExecutionResultBean.
 */

public class RobotExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter
        implements RobotExecutionResultBeanConverter {
    /**
     * Robot status words, compared case-insensitively against keyword, branch and loop statuses.
     */
    private static final String PASS_STATUS = "PASS";
    private static final String FAIL_STATUS = "FAIL";
    private static final String SKIP_STATUS = "SKIP";

    private static final String IF_TYPE = "if";
    private static final String FOR_PREFIX = "FOR ";
    /**
     * Message levels that count as worth keeping for a passing keyword; membership is an exact,
     * case-sensitive match.
     */
    private static final Set<String> LOG_LEVELS = Collections.unmodifiableSet(Sets.newHashSet("INFO", "WARN", "ERROR", "FAIL"));
    /**
     * Matches the img tag SeleniumLibrary embeds in a log message; group 1 is the alt text used as
     * the evidence name and group 2 the src.
     */
    private static final String SCREENSHOT_PATTERN = "<img alt=\"([^\"]+)\" class=\"robot-seleniumlibrary-screenshot\" src=\"([^\"]+)";
    /**
     * Splits a data URI into its MIME type (group 1) and base64 payload (group 2); a src that is a
     * file path does not match.
     */
    private static final String DATA_URI_PATTERN = "^data:(.*);base64,(.*)";

    private final RavenIssueTypeService issueTypeService;
    private final RequirementService requirementService;
    private final IssueService issueService;
    private final JQLTestSearcherHelper jqlTestSearcherHelper;
    private final TestStatusManager testStatusManager;
    private static final Logger logger = LoggerFactory.getLogger(RobotExecutionResultBeanConverterImpl.class);

    /**
     * statusManager and issueManager go only to the superclass, while testStatusManager is kept
     * here for the SKIP status lookups.
     */
    public RobotExecutionResultBeanConverterImpl(TestStatusManager statusManager, RequirementService requirementService,
                                                 RavenIssueTypeService issueTypeService,
                                                 IssueService issueService, IssueManager issueManager,
                                                 JQLTestSearcherHelper jqlTestSearcherHelper, TestStatusManager testStatusManager) {
        super(statusManager, issueManager);
        this.requirementService = requirementService;
        this.issueTypeService = issueTypeService;
        this.issueService = issueService;
        this.jqlTestSearcherHelper = jqlTestSearcherHelper;
        this.testStatusManager = testStatusManager;
    }

    /**
     * All given suites feed one result; the runs come back in the order their keys were first
     * seen.
     */
    @Override
    public ExecutionResultBean convert(String projectKey, SuiteBean... suites) {
        ExecutionResultBean result = new ExecutionResultBean();

        result.setTests(buildTestRuns(projectKey, suites));

        return result;
    }

    /**
     * A blank comment leaves the run as toTestRunBean built it, and a null run is passed over
     * rather than dereferenced.
     */
    private void applyComment(String comment, TestRunBean testRun) {
        if (StringUtils.isNotBlank(comment) && testRun != null) {
            testRun.setComment(comment);
        }
    }

    private List<TestRunBean> buildTestRuns(String projectKey, SuiteBean... suites) {
        // LinkedHashMap keeps first-seen key order, which becomes the order of the returned runs;
        // each value pairs the growing step list with the TestInfoBean created for the first step
        // under that key.
        Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey = new LinkedHashMap<>();
        Map<SuiteBean, List<TestBean>> testsBySuite = new LinkedHashMap<>();
        List<TestRunBean> testRuns = new ArrayList<>();
        // One comment per run key; every step overwrites it, so the message of the last test
        // mapped to a key is the one kept.
        Map<String, String> comments = new HashMap<>();
        // All roots are flattened before any test is read, because collectTests rewrites nested
        // suite names into dotted paths that fullName below depends on.
        for (SuiteBean suite : suites) {
            collectTests(suite, testsBySuite);
        }
        for (SuiteBean suite : testsBySuite.keySet()) {
            List<TestBean> tests = testsBySuite.get(suite);
            for (TestBean test : tests) {
                // For example, suite "Root.Login" and test "Valid user" give "Root.Login.Valid
                // user", which is the fallback run key and the definition.
                String fullName = suite.getName() + "." + test.getName();
                // Caps the summary at 255 characters; a null name yields null rather than an
                // exception.
                String shortName = StringUtils.substring(test.getName(), 0, 255);
                String documentation = test.getDocumentation();
                // Always non-null here, so the create*Result methods name steps by indenting
                // rather than using "-".
                String title = "TestCase " + test.getId() + " - " + test.getName();
                // Top-level steps start at level 0, meaning no indentation.
                int level = 0;
                // mergeTags changes the test in place and returns the same instance, so mappedTest
                // and test are one object.
                TestBean mappedTest = mergeTags(test);
                // Gathers the TagBeans consumed as issue links, requirement tags now and
                // test-issue tags during build(); getTagNames leaves exactly these out of the run
                // labels.
                ArrayList tags = new ArrayList();
                // Every step of this test carries the same requirement keys.
                HashSet requirementKeys = new HashSet(findRequirementKeys(mappedTest, tags));

                // build() resolves the linked test issue here, so the descriptor already holds the
                // issue and version id that decide the run key of every step.
                TestDescriptor descriptor = new TestDescriptorBuilder()
                        .withProjectKey(projectKey).withTest(test)
                        .withFullName(fullName)
                        .withMappedTest(mappedTest)
                        .withTitle(title)
                        .withShortName(shortName)
                        .withDocumentation(documentation)
                        .withTags(tags)
                        .build();

                // Elements are visited in execution order so steps keep that order in the run;
                // other element types, and conditionals or loops with nothing inside, add no
                // steps.
                for (Object element : test.getElements()) {
                    if (element instanceof KeywordBean) {
                        addKeywordResults(descriptor, pairsByKey, comments, ImmutableList.of((KeywordBean) element), level, requirementKeys);
                    }

                    if (element instanceof ConditionalBean && !((ConditionalBean) element).getBranchBeanList().isEmpty()) {
                        addConditionalResults(descriptor, pairsByKey, comments, level, (ConditionalBean) element, requirementKeys);
                    }

                    if (element instanceof LoopBean && !((LoopBean) element).getIterations().isEmpty()) {
                        addLoopResults(descriptor, pairsByKey, comments, level, ((LoopBean) element), requirementKeys);
                    }
                }

            }
        }
        // Runs are built only after every test is walked, so each key's step list is complete when
        // converted.
        for (final String key : pairsByKey.keySet()) {
            TestRunBean testRun = toTestRunBean(key, pairsByKey.get(key));
            applyComment(comments.get(key), testRun);

            testRuns.add(testRun);
        }
        return testRuns;
    }

    /**
     * Adds a header step for the loop, then walks its iterations. An iteration with keywords adds
     * them one level deeper. An iteration that only wraps a nested loop gets a synthetic keyword,
     * and any nested loop is then recursed into.
     */
    private void addLoopResults(TestDescriptor descriptor,
                                Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                Map<String, String> labels, int level, LoopBean loop, HashSet<String> requirementKeys) {

        Pair<String, Pair<ContextResultBean, TestInfoBean>> pair = createLoopResult(descriptor, level, loop, requirementKeys);
        List<ContextResultBean> contexts = new ArrayList<ContextResultBean>();
        TestInfoBean testInfo;
        // An existing key keeps its first TestInfoBean, with the description refreshed, and this
        // step joins its list; a new key starts its entry with this step's TestInfoBean.
        if (pairsByKey.containsKey(pair.first())) {
            contexts = pairsByKey.get(pair.first()).first();
            testInfo = pairsByKey.get(pair.first()).second();
            testInfo.setRequirementKeys(testInfo.getRequirementKeys());
            testInfo.setDescription(descriptor.getDocumentation());
        } else {
            testInfo = pair.second().second();
        }
        String label = getTestMessage(descriptor.getTest());
        // The run comment for this key becomes the test's message, replacing any earlier value.
        labels.put(pair.first(), label);

        contexts.add(pair.second().first());
        Pair<List<ContextResultBean>, TestInfoBean> result = Pair.nicePairOf(contexts, testInfo);

        pairsByKey.put(pair.first(), result);

        // Trace with header at level 0: an iteration with keywords raises level to 1 for them,
        // then drops back to 0; a keyword-less iteration wrapping a loop adds its synthetic
        // keyword at 0, the nested loop header at 1, then returns to 0.
        for (IterationBean iteration : loop.getIterations()) {
            if (!iteration.getKws().isEmpty()) {
                level++;
                addIterationResults(descriptor, pairsByKey, labels, level, loop, iteration, requirementKeys);
            }

            if (iteration.getLoopBean() != null && iteration.getKws().isEmpty()) {
                addIterationAsKeyword(descriptor, pairsByKey, labels, level, loop, iteration, requirementKeys);
            }

            if (iteration.getLoopBean() != null && !iteration.getLoopBean().getIterations().isEmpty()) {
                level++;
                addNestedLoopResults(descriptor, pairsByKey, labels, level, iteration, requirementKeys);
            }
            level--;
        }

    }

    /**
     * Replaces the name of every keyword in the iteration with the loop binding, e.g. var "${i}"
     * and iteration var "2" give "${i} = 2"; the keywords' own names are lost and all show the
     * same text.
     */
    private void addIterationResults(TestDescriptor descriptor,
                                     Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                     Map<String, String> labels, int level,
                                     LoopBean loop, IterationBean iteration, HashSet<String> requirementKeys) {

        iteration.getKws().forEach(keyword -> keyword.setName(loop.getVar() + " = " + iteration.getVar()));
        addKeywordResults(descriptor, pairsByKey, labels, iteration.getKws(), level, requirementKeys);
    }

    private void addNestedLoopResults(TestDescriptor descriptor,
                                      Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                      Map<String, String> labels, int level, IterationBean iteration, HashSet<String> requirementKeys) {
        addLoopResults(descriptor, pairsByKey, labels, level, iteration.getLoopBean(), requirementKeys);
    }

    /**
     * Stands in a keyword for an iteration that has none, named by the loop binding and carrying
     * the iteration's status bean (hence its status and start and end times), and stores it back
     * on the iteration as its only keyword.
     */
    private void addIterationAsKeyword(TestDescriptor descriptor,
                                       Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                       Map<String, String> labels, int level,
                                       LoopBean loop, IterationBean iteration, HashSet<String> requirementKeys) {
        KeywordBean keyword = new KeywordBean();
        keyword.setName(loop.getVar() + " = " + iteration.getVar());
        keyword.setStatus(iteration.getStatusBean());
        iteration.setKws(Collections.singletonList(keyword));
        addKeywordResults(descriptor, pairsByKey, labels, iteration.getKws(), level, requirementKeys);
    }

    /**
     * Every branch in the list becomes a step whether or not it ran, with the branch's own status;
     * its keywords go one level below it. Unlike keyword and loop steps, merging into an existing
     * key here leaves the description unchanged.
     */
    private void addConditionalResults(TestDescriptor descriptor,
                                       Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                       Map<String, String> labels, int level, ConditionalBean conditional, HashSet<String> requirementKeys) {

        for (BranchBean branch : conditional.getBranchBeanList()) {
            Pair<String, Pair<ContextResultBean, TestInfoBean>> pair = createBranchResult(descriptor, level, branch, requirementKeys);
            List<ContextResultBean> contexts = new ArrayList<ContextResultBean>();
            TestInfoBean testInfo;
            if (pairsByKey.containsKey(pair.first())) {
                contexts = pairsByKey.get(pair.first()).first();
                testInfo = pairsByKey.get(pair.first()).second();
                testInfo.setRequirementKeys(testInfo.getRequirementKeys());
            } else {
                testInfo = pair.second().second();
            }
            String label = getTestMessage(descriptor.getTest());
            labels.put(pair.first(), label);

            contexts.add(pair.second().first());
            Pair<List<ContextResultBean>, TestInfoBean> result = Pair.nicePairOf(contexts, testInfo);

            pairsByKey.put(pair.first(), result);
            if (!branch.getKws().isEmpty()) {
                level++;
                addKeywordResults(descriptor, pairsByKey, labels, branch.getKws(), level, requirementKeys);
            }
            level = 0;
        }
    }

    /**
     * Prefers the test's own nonblank message regardless of level, then the status error message,
     * otherwise an empty string.
     */
    private String getTestMessage(TestBean test) {
        String message = "";
        Optional<String> optional = findTestMessage(test, false);
        if (optional.isPresent()) {
            message += optional.get();
        } else if (!test.getTestStatusBean().getErrorMessage().isEmpty()) {
            message += test.getTestStatusBean().getErrorMessage();
        }
        return message;
    }

    /**
     * Adds one step per keyword and recurses into its child keywords with level one higher, so
     * each keyword's children follow it directly, depth first.
     */
    private void addKeywordResults(TestDescriptor descriptor,
                                   Map<String, Pair<List<ContextResultBean>, TestInfoBean>> pairsByKey,
                                   Map<String, String> labels, List<KeywordBean> keywords, int level, HashSet<String> requirementKeys) {
        for (KeywordBean keyword : keywords) {
            Pair<String, Pair<ContextResultBean, TestInfoBean>> pair = createKeywordResult(descriptor, keyword, level, requirementKeys);
            List<ContextResultBean> contexts = new ArrayList<ContextResultBean>();
            TestInfoBean testInfo;
            // Same merge rule as for loops: the first TestInfoBean for a key is kept and gets the
            // current documentation as description.
            if (pairsByKey.containsKey(pair.first())) {
                contexts = pairsByKey.get(pair.first()).first();
                testInfo = pairsByKey.get(pair.first()).second();
                testInfo.setRequirementKeys(testInfo.getRequirementKeys());
                testInfo.setDescription(descriptor.getDocumentation());
            } else {
                testInfo = pair.second().second();
            }
            String label = getTestMessage(descriptor.getTest());
            labels.put(pair.first(), label);

            contexts.add(pair.second().first());
            Pair<List<ContextResultBean>, TestInfoBean> result = Pair.nicePairOf(contexts, testInfo);

            pairsByKey.put(pair.first(), result);
            if (!keyword.getKws().isEmpty()) {
                level++;
                addKeywordResults(descriptor, pairsByKey, labels, keyword.getKws(), level, requirementKeys);
            }
            level = 0;
        }
    }

    /**
     * Depth first: a suite's children are registered before the suite itself, and suites with no
     * direct tests are not registered at all. Renaming mutates the beans, e.g. child "Login" under
     * "Root" becomes "Root.Login" before its own children are prefixed with that.
     */
    private void collectTests(SuiteBean suite,
                              Map<SuiteBean, List<TestBean>> testsBySuite) {

        if (!suite.getSuites().isEmpty()) {
            for (SuiteBean child : suite.getSuites()) {
                String name = child.getName();
                child.setName(suite.getName() + "." + name);
                collectTests(child, testsBySuite);
            }
        }

        if (!suite.getTests().isEmpty()) {
            testsBySuite.put(suite, suite.getTests());
        }
    }

    /**
     * With checkErrorLevel true the message survives only when its level is in LOG_LEVELS, so
     * DEBUG or TRACE output is dropped; with false any nonblank message is kept. A null keyword or
     * msg gives empty.
     */
    private Optional<String> getKeywordMessage(KeywordBean keyword, boolean checkErrorLevel) {
        return Optional.ofNullable(keyword)
                .map(KeywordBean::getMsg)
                .map(KeywordMsgBean::getMsg)
                .filter(StringUtils::isNotBlank)
                .filter(s -> !checkErrorLevel || hasErrorLevel(keyword));
    }

    /**
     * A missing msg or level counts as not an error level.
     */
    private boolean hasErrorLevel(KeywordBean keyword) {
        return Optional.ofNullable(keyword)
                .map(KeywordBean::getMsg)
                .map(KeywordMsgBean::getLevel)
                .filter(LOG_LEVELS::contains)
                .isPresent();
    }

    /**
     * Same filtering as getKeywordMessage, applied to the test-level message.
     */
    private Optional<String> findTestMessage(TestBean test, boolean checkErrorLevel) {
        return Optional.ofNullable(test)
                .map(TestBean::getMsg)
                .map(TestMsgBean::getMsg)
                .filter(StringUtils::isNotBlank)
                .filter(s -> !checkErrorLevel || hasTestErrorLevel(test));
    }

    /**
     * Same rule as hasErrorLevel, for the test's message.
     */
    private boolean hasTestErrorLevel(TestBean test) {
        return Optional.ofNullable(test)
                .map(TestBean::getMsg)
                .map(TestMsgBean::getLevel)
                .filter(LOG_LEVELS::contains)
                .isPresent();
    }

    /**
     * Builds one step for a keyword: its indented name, status, log or screenshot evidence and
     * duration, plus the TestInfoBean used if this step starts a new run.
     */
    private Pair<String, Pair<ContextResultBean, TestInfoBean>> createKeywordResult(TestDescriptor descriptor, KeywordBean keyword, int level, HashSet<String> requirementKeys) {
        ContextResultBean context = new ContextResultBean();
        TestInfoBean testInfo = new TestInfoBean();
        String key;

        if (descriptor.getTitle() == null) {
            context.setName("-");
        } else {
            context.setName(indent(keyword.getName(), level));
        }
        // With a resolved issue, the key is the issue key and the definition or version id
        // identifies the test. Without one, the key is the full name, and summary, definition and
        // project describe a test to be created.
        if (Optional.ofNullable(descriptor.getIssue()).isPresent()) {
            key = descriptor.getIssue().getKey();
            if (descriptor.getVersionId() == null) {
                testInfo.setDefinition(descriptor.getFullName());
            } else {
                testInfo.setTestVersionId(descriptor.getVersionId());
            }
        } else {
            testInfo.setSummary(descriptor.getShortName());
            testInfo.setDefinition(descriptor.getFullName());
            testInfo.setProjectKey(descriptor.getProjectKey());
            key = descriptor.getFullName();
        }

        testInfo.setRequirementKeys(requirementKeys);
        testInfo.setDescription(descriptor.getDocumentation());
        List<String> tagNames = getTagNames(descriptor);
        testInfo.setLabels(new HashSet<>(tagNames));
        // The test-level Robot status, separate from this step's own status set below.
        testInfo.setStatus(descriptor.getMappedTest().getTestStatusBean().getStatus());

        TestRunStatus status;
        String message = "";

        // A passing keyword keeps its message only at an error level, a failing one keeps any
        // nonblank message, and SKIP or other statuses keep none.
        if (PASS_STATUS.equalsIgnoreCase(keyword.getStatus().getStatus())) {
            status = NativeTestRunStatus.PASS;
            Optional<String> optional = getKeywordMessage(keyword, true);
            if (optional.isPresent()) {
                message += optional.get();
            }
        } else if (FAIL_STATUS.equalsIgnoreCase(keyword.getStatus().getStatus())) {
            status = NativeTestRunStatus.FAIL;
            Optional<String> optional = getKeywordMessage(keyword, false);
            if (optional.isPresent()) {
                message += optional.get();
            }
        } else if
        (SKIP_STATUS.equalsIgnoreCase(keyword.getStatus().getStatus()) && testStatusManager.findStatusByName(keyword.getStatus().getStatus()) != null) {
            status = testStatusManager.findStatusByName(keyword.getStatus().getStatus());
        } else {
            status = NativeTestRunStatus.TODO;
        }

        // At most one evidence, taken from the first screenshot in the message.
        List<EvidenceBean> evidences = new ArrayList<>();
        extractScreenshot(message).ifPresent(evidences::add);
        context.setEvidences(evidences);

        // only set the log when no evidence was extracted from the message
        if (CollectionUtils.isEmpty(evidences)) {
            context.setLog(message);
        }
        context.setStatus(status.getName());
        // calculateDuration returns the millisecond span multiplied by 1,000,000, truncated here
        // to a long.
        context.setDuration(calculateDuration(keyword).longValue());

        return Pair.nicePairOf(key, Pair.nicePairOf(context, testInfo));
    }

    /**
     * Only the first screenshot tag is used; a blank message or no match yields empty.
     */
    private Optional<EvidenceBean> extractScreenshot(String message) {
        if (StringUtils.isNotBlank(message)) {
            Matcher matcher = Pattern.compile(SCREENSHOT_PATTERN).matcher(message);
            if (matcher.find()) {
                String name = matcher.group(1);
                return createEvidence(matcher.group(2), name);
            }
        }
        return Optional.empty();
    }

    /**
     * For src "data:image/png;base64,iVBO..." and alt "shot", the MIME type is "image/png", the
     * content the base64 text, and the file name "shot" plus the extension Tika's default registry
     * gives for that type.
     */
    private Optional<EvidenceBean> createEvidence(String dataUri, String name) {
        try {
            Matcher matcher = Pattern.compile(DATA_URI_PATTERN).matcher(dataUri);
            if (matcher.find()) {
                String mimeType = matcher.group(1);
                String content = matcher.group(2);
                String extension = MimeTypes.getDefaultMimeTypes().forName(mimeType).getExtension();
                return Optional.of(new EvidenceBean(content, name + extension, mimeType));
            }
        } catch (MimeTypeException ex) {
            logger.debug("Error converting robot execution results: could not find mime type for evidence");
        }
        return Optional.empty();
    }

    /**
     * Branch steps get a name, status and empty evidence list, but no log or duration.
     */
    private Pair<String, Pair<ContextResultBean, TestInfoBean>> createBranchResult(TestDescriptor descriptor, int level, BranchBean branch, HashSet<String> requirementKeys) {
        ContextResultBean context = new ContextResultBean();
        if (descriptor.getTitle() == null) {
            context.setName("-");
        } else {
            context.setName(indent(branchLabel(branch), level));
        }
        TestInfoBean testInfo = new TestInfoBean();
        String key;
        if (Optional.ofNullable(descriptor.getIssue()).isPresent()) {
            key = descriptor.getIssue().getKey();
            if (descriptor.getVersionId() == null) {
                testInfo.setDefinition(descriptor.getFullName());
            } else {
                testInfo.setTestVersionId(descriptor.getVersionId());
            }
        } else {
            testInfo.setSummary(descriptor.getShortName());
            testInfo.setDefinition(descriptor.getFullName());
            testInfo.setProjectKey(descriptor.getProjectKey());
            key = descriptor.getFullName();
        }

        testInfo.setRequirementKeys(requirementKeys);
        return fillResult(descriptor, context, testInfo, key, branch.getStatusBean());
    }

    @NotNull
    private Pair<String, Pair<ContextResultBean, TestInfoBean>> fillResult(TestDescriptor descriptor, ContextResultBean context, TestInfoBean testInfo, String key, StatusBean statusBean) {
        List<String> tagNames = getTagNames(descriptor);
        testInfo.setLabels(new HashSet<>(tagNames));
        testInfo.setStatus(descriptor.getMappedTest().getTestStatusBean().getStatus());
        context.setStatus(toRunStatus(statusBean).getName());
        context.setEvidences(new ArrayList<>());

        return Pair.nicePairOf(key, Pair.nicePairOf(context, testInfo));
    }

    /**
     * Same key and TestInfoBean rules as createKeywordResult, named by loopLabel and taking the
     * loop's own status.
     */
    private Pair<String, Pair<ContextResultBean, TestInfoBean>> createLoopResult(TestDescriptor descriptor, int level, LoopBean loop, HashSet<String> requirementKeys) {
        ContextResultBean context = new ContextResultBean();
        TestInfoBean testInfo = new TestInfoBean();

        String key;

        if (descriptor.getTitle() == null) {
            context.setName("-");
        } else {
            context.setName(indent(loopLabel(loop), level));
        }
        if (Optional.ofNullable(descriptor.getIssue()).isPresent()) {
            key = descriptor.getIssue().getKey();
            if (descriptor.getVersionId() == null) {
                testInfo.setDefinition(descriptor.getFullName());
            } else {
                testInfo.setTestVersionId(descriptor.getVersionId());
            }
        } else {
            testInfo.setSummary(descriptor.getShortName());
            testInfo.setDefinition(descriptor.getFullName());
            testInfo.setProjectKey(descriptor.getProjectKey());
            key = descriptor.getFullName();
        }
        testInfo.setRequirementKeys(requirementKeys);

        return fillResult(descriptor, context, testInfo, key, loop.getStatusBean());

    }

    /**
     * Labels are the test's tags minus those consumed as requirement or test issue links, e.g.
     * tags "smoke" and "PROJ-7" where PROJ-7 is a requirement give ["smoke"].
     */
    private List<String> getTagNames(TestDescriptor descriptor) {
        List<String> tagNames = new ArrayList<>();
        for (TagBean tag : descriptor.getMappedTest().getTags().getTags()) {
            if (!descriptor.getTags2().contains(tag)) {
                tagNames.add(tag.getTag());
            }
        }
        return tagNames;
    }

    private TestRunStatus toRunStatus(StatusBean statusBean) {
        TestRunStatus status;
        if (PASS_STATUS.equalsIgnoreCase(statusBean.getStatus())) {
            status = NativeTestRunStatus.PASS;
        } else if (FAIL_STATUS.equalsIgnoreCase(statusBean.getStatus())) {
            status = NativeTestRunStatus.FAIL;
        } else if
        (SKIP_STATUS.equalsIgnoreCase(statusBean.getStatus()) && testStatusManager.findStatusByName(statusBean.getStatus()) != null) {
            status = testStatusManager.findStatusByName(statusBean.getStatus());
        } else {
            status = NativeTestRunStatus.TODO;
        }

        return status;
    }

    /**
     * For var "${i}", flavor "IN RANGE" and value "3" this gives "FOR ${i} IN RANGE 3".
     */
    private String loopLabel(LoopBean loop) {
        return FOR_PREFIX + loop.getVar() + " " + loop.getFlavor() + " " + loop.getValue();
    }

    /**
     * An IF branch shows its condition, e.g. "IF $x > 1"; other types such as ELSE show only the
     * type.
     */
    private String branchLabel(BranchBean branch) {
        return branch.getType().equalsIgnoreCase(IF_TYPE) ? branch.getType() + ' ' + branch.getCondition() : branch.getType();
    }

    /**
     * Each tag is upper-cased and tried as an issue key, so "proj-12" looks up PROJ-12; only tags
     * resolving to requirement issues count, and those tags are also recorded in the tags list.
     */
    private List<String> findRequirementKeys(TestBean test, List<TagBean> tags) {
        List<String> issueKeys = new ArrayList<>();
        if (test != null) {
            for (TagBean tag : test.getTags().getTags()) {
                Issue issue = ComponentAccessor.getIssueManager().getIssueObject(tag.getTag().toUpperCase());
                if (issue != null && requirementService.isRequirementIssue(issue)) {
                    issueKeys.add(issue.getKey());
                    tags.add(tag);
                }
            }
        }
        return issueKeys;
    }

    /**
     * Folds the separate tag list into the tag container in place; skipped when that list is empty
     * or the container is missing.
     */
    private TestBean mergeTags(TestBean test) {
        if (!test.getTagsList().isEmpty() && test.getTags() != null && test.getTags().getTags() != null) {
            test.getTags().getTags().addAll(test.getTagsList());
        }
        return test;
    }

    /**
     * Parses Robot's "yyyyMMdd HH:mm:ss.SSS" times; if either fails the span stays 0 and the error
     * is logged. A 1500 ms keyword returns 1.5e9.
     */
    private Double calculateDuration(KeywordBean keyword) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        long duration = 0L;
        Date startTime;

        try {
            startTime = format.parse(keyword.getStatus().getStarttime());
            duration = format.parse(keyword.getStatus().getEndtime()).getTime() - startTime.getTime();
        } catch (ParseException ex) {
            logger.error("An error has occurred while parsing Date time format for keyword duration. ", ex);
        }

        return new BigDecimal(duration).doubleValue() * 1000000;
    }

    /**
     * Pads three spaces per level on the left, so "Log" at level 2 becomes six spaces then "Log".
     */
    private String indent(String text, int level) {
        return StringUtils.leftPad(text, text.length() + 3 * level);
    }

    /**
     * Per-test data shared by every step of one test: names, tags, the resolved issue and version
     * id, all fixed at construction and read through getters.
     */
    class TestDescriptor {
        private String projectKey;
        private String fullName;
        private String title;
        private String shortName;
        private String documentation;
        private TestBean test;
        private TestBean mappedTest;
        private List<TagBean> tags;
        /**
         * Null when neither tags nor the JQL search found a test issue; the run is then keyed by
         * full name.
         */
        private Issue issue;
        /**
         * Comes from the match; a tag match always leaves it null, so such runs carry a definition
         * instead.
         */
        private Integer versionId;

        public TestDescriptor(String projectKey, TestBean test, TestBean mappedTest, String fullName, String title, String documentation, String shortName, List<TagBean> tags, Issue issue, Integer versionId) {
            this.projectKey = projectKey;
            this.test = test;
            this.fullName = fullName;
            this.title = title;
            this.shortName = shortName;
            this.tags = tags;
            this.issue = issue;
            this.mappedTest = mappedTest;
            this.versionId = versionId;
            this.documentation = documentation;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public TestBean getTest() {
            return test;
        }

        public String getFullName() {
            return fullName;
        }

        public String getTitle() {
            return title;
        }

        public String getShortName() {
            return shortName;
        }

        /**
         * Returns the tags consumed as issue links, not all of the test's tags.
         */
        public List<TagBean> getTags2() {
            return tags;
        }

        public Issue getIssue() {
            return issue;
        }

        public TestBean getMappedTest() {
            return mappedTest;
        }

        public Integer getVersionId() {
            return versionId;
        }

        public String getDocumentation() {
            return documentation;
        }
    }

    /**
     * Collects descriptor values; build() itself looks up the linked issue, replacing any issue or
     * version id set beforehand.
     */
    public class TestDescriptorBuilder {
        private String projectKey;
        private TestBean test;
        private TestBean mappedTest;
        private String fullName;
        private String title;
        private String shortName;
        private List<TagBean> tags;
        private Issue issue;
        private Integer versionId;
        private String documentation;

        public TestDescriptorBuilder withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public TestDescriptorBuilder withTest(TestBean test) {
            this.test = test;
            return this;
        }

        public TestDescriptorBuilder withMappedTest(TestBean mappedTest) {
            this.mappedTest = mappedTest;
            return this;
        }

        public TestDescriptorBuilder withFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public TestDescriptorBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public TestDescriptorBuilder withShortName(String shortName) {
            this.shortName = shortName;
            return this;
        }

        public TestDescriptorBuilder withDocumentation(String documentation) {
            this.documentation = documentation;
            return this;
        }

        public TestDescriptorBuilder withTags(List<TagBean> tags) {
            this.tags = tags;
            return this;
        }

        public TestDescriptorBuilder withIssue(Issue issue) {
            this.issue = issue;
            return this;
        }

        public TestDescriptorBuilder withVersionId(Integer versionId) {
            this.versionId = versionId;
            return this;
        }

        /**
         * When resolution finds a match, its issue and version id replace the builder fields
         * before the descriptor is made.
         */
        public TestDescriptor build() {
            resolveIssue(projectKey, fullName, mappedTest, tags).ifPresent(match -> {
                withIssue(match.getIssue());
                withVersionId(match.getTestVersionId());
            });

            return new TestDescriptor(projectKey, test, mappedTest, fullName, title, documentation, shortName, tags, issue, versionId);
        }

        /**
         * Tags win; the JQL search on full name and project is tried only when no tag names a test
         * issue.
         */
        private Optional<IssueMatch> resolveIssue(String projectKey, String fullName, TestBean mappedTest, List<TagBean> tags) {
            return Optional.ofNullable(findIssueFromTags(mappedTest, tags)
                    .orElseGet(() -> jqlTestSearcherHelper.findTestOrDefault(fullName, projectKey)
                            .orElse(null)));
        }

        /**
         * Every tag naming a test issue visible to the logged-in user is added to tags; when
         * several match, the last one becomes the linked issue.
         */
        private Optional<IssueMatch> findIssueFromTags(TestBean test, List<TagBean> tags) {
            MutableIssue issue = null;
            for (TagBean tag : test.getTags().getTags()) {
                IssueService.IssueResult issueResult = issueService.getIssue(UserUtil.getLoggedInUser(), tag.getTag().toUpperCase());
                if (issueResult.getIssue() != null
                        && issueTypeService.isIssueOfType(issueResult.getIssue(), RavenIssueType.TEST)) {
                    tags.add(tag);
                    issue = issueResult.getIssue();
                }
            }

            return Optional.ofNullable(issue).map(foundIssue -> new IssueMatch(foundIssue, null));

        }
    }
}
