package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.lang.Pair;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared work of the test framework converters: one test run per test key, built from the results of the
 * contexts (suites, classes, scenarios) that ran that test.
 */
public abstract class AbstractExecutionResultBeanConverter {

    /**
     * Underscores are allowed in the project part so that a prefix such as "TEST_" is captured
     * with the key and can be cut off in extractIssueKey.
     */
    private static final Pattern ISSUE_KEY = Pattern.compile("([A-Za-z][A-Za-z0-9_]*-\\d+)");

    private final TestStatusManager statusManager;
    private final IssueManager issueManager;

    protected AbstractExecutionResultBeanConverter(TestStatusManager statusManager, IssueManager issueManager) {
        this.statusManager = statusManager;
        this.issueManager = issueManager;
    }

    protected IssueManager getIssueManager() {
        return issueManager;
    }

    protected TestStatusManager getTestStatusManager() {
        return statusManager;
    }

    /**
     * The run of the test key with the context results and test info of the pair. A new test is keyed by the
     * definition of its test info, which names no issue: its run has no test key, so the test is created.
     */
    protected TestRunBean createTestRun(String testKey, Pair<List<ContextResultBean>, TestInfoBean> results) {
        final TestInfoBean testInfo = results == null ? null : results.second();
        // A key equal to the definition means the test was not found by issue key and has to be
        // created.
        final boolean newTest = testInfo != null && StringUtils.equals(testKey, testInfo.getDefinition());
        // The conditional has the type List, so this calls the list overload, not the pair
        // overload, which would loop back here.
        final TestRunBean testRun = buildTestRun(newTest ? null : testKey, results == null ? null : results.first());
        // Test info is set even for an existing test, and stays null when there is no pair.
        testRun.setTestInfo(testInfo);
        return testRun;
    }

    /**
     * Same as {@link #createTestRun}.
     */
    protected TestRunBean buildTestRun(String testKey, Pair<List<ContextResultBean>, TestInfoBean> results) {
        return createTestRun(testKey, results);
    }

    /**
     * Same as {@link #createTestRun}.
     */
    protected TestRunBean toTestRunBean(String testKey, Pair<List<ContextResultBean>, TestInfoBean> results) {
        return createTestRun(testKey, results);
    }

    /**
     * Same as {@link #createTestRun}.
     */
    protected TestRunBean buildTestRunBean(String testKey, Pair<List<ContextResultBean>, TestInfoBean> results) {
        return createTestRun(testKey, results);
    }

    /**
     * The run of the test key with the context results: its status combines theirs, it starts with the
     * earliest and finishes with the latest of them (timestamps compared as written, in one format).
     */
    protected TestRunBean buildTestRun(String testKey, List<ContextResultBean> contexts) {
        final List<ContextResultBean> results = contexts == null ? new ArrayList<>() : new ArrayList<>(contexts);
        final TestRunBean testRun = new TestRunBean();
        testRun.setTestKey(testKey);
        testRun.setResults(results);
        testRun.setStatus(combineStatuses(results).getName());
        // Blank timestamps are ignored. If none remain, start and finish stay unset. Comparing
        // strings matches time order only for a fixed-width, most-significant-first format such as
        // ISO-8601.
        results.stream().map(ContextResultBean::getStartedAt).filter(StringUtils::isNotBlank)
                .min(String::compareTo).ifPresent(testRun::setStart);
        results.stream().map(ContextResultBean::getFinishedAt).filter(StringUtils::isNotBlank)
                .max(String::compareTo).ifPresent(testRun::setFinish);
        return testRun;
    }

    /**
     * A single status is kept; otherwise a failing one wins, all passing gives PASS, anything else TODO.
     */
    private TestRunStatus combineStatuses(List<ContextResultBean> contexts) {
        final List<TestRunStatus> statuses = new ArrayList<>();
        for (ContextResultBean context : contexts) {
            statuses.add(statusOf(context.getStatus()));
        }
        if (statuses.isEmpty()) {
            return NativeTestRunStatus.TODO;
        }
        // Whether statuses are distinct depends on TestRunStatus equality. One shared status,
        // custom ones included, is returned unchanged.
        if (statuses.stream().distinct().count() == 1) {
            return statuses.get(0);
        }
        // The first NOK status in context order wins, so the order of results decides which
        // failing status the run shows.
        final Optional<TestRunStatus> failed = statuses.stream()
                .filter(status -> status.getRequirementStatus() == RequirementStatus.NOK).findFirst();
        if (failed.isPresent()) {
            return failed.get();
        }
        final boolean allPassed = statuses.stream().allMatch(status -> status.getRequirementStatus() == RequirementStatus.OK);
        return allPassed ? NativeTestRunStatus.PASS : NativeTestRunStatus.TODO;
    }

    /**
     * The status of the name, TODO when blank or unknown.
     */
    private TestRunStatus statusOf(String name) {
        if (StringUtils.isBlank(name)) {
            return NativeTestRunStatus.TODO;
        }
        final TestRunStatus status = statusManager.getStatus(name);
        return status == null ? NativeTestRunStatus.TODO : status;
    }

    /**
     * Adds the other result to the target: logs, comments and evidences are appended and the status is
     * combined.
     */
    protected void mergeContexts(ContextResultBean target, ContextResultBean other) {
        if (target == null || other == null) {
            return;
        }
        // Blank parts are dropped, so "a" merged with "b" gives "a\nb", and "a" merged with ""
        // stays "a".
        target.setLog(join(target.getLog(), other.getLog()));
        target.setComment(join(target.getComment(), other.getComment()));
        target.setEvidences(concat(target.getEvidences(), other.getEvidences()));
        target.setStatus(combineStatuses(List.of(target, other)).getName());
        // A null duration on the other result leaves the target's unchanged. A null target
        // duration counts as 0.
        if (other.getDuration() != null) {
            target.setDuration(Optional.ofNullable(target.getDuration()).orElse(0L) + other.getDuration());
        }
        // The later finish wins, compared as strings. The start time is never merged here.
        if (StringUtils.isNotBlank(other.getFinishedAt())
                && (target.getFinishedAt() == null || other.getFinishedAt().compareTo(target.getFinishedAt()) > 0)) {
            target.setFinishedAt(other.getFinishedAt());
        }
    }

    /**
     * Puts the background's result before the scenario's: its log comes first and its status counts.
     */
    protected void applyBackground(ContextResultBean scenario, ContextResultBean background) {
        if (scenario == null || background == null) {
            return;
        }
        // The background ran first, so its log and evidences come before the scenario's. Comments
        // are not merged.
        scenario.setLog(join(background.getLog(), scenario.getLog()));
        scenario.setEvidences(concat(background.getEvidences(), scenario.getEvidences()));
        scenario.setStatus(combineStatuses(List.of(background, scenario)).getName());
        // The scenario now starts when its background started. Its finish time is kept.
        if (StringUtils.isNotBlank(background.getStartedAt())) {
            scenario.setStartedAt(background.getStartedAt());
        }
    }

    /**
     * The first issue key in the tag ("@TEST_ABC-12" gives "ABC-12"), upper case; null when there is none.
     */
    protected String extractIssueKey(String tag) {
        if (tag == null) {
            return null;
        }
        final Matcher matcher = ISSUE_KEY.matcher(tag);
        String key = null;
        // Tries each match in turn. A match with underscores is cut after the last underscore, and
        // it is kept only if the remainder is still a key. For example, in "X_1-2 @TEST_ABC-12"
        // the remainder "1-2" is rejected and "ABC-12" is found.
        while (matcher.find()) {
            key = matcher.group(1);
            if (key.indexOf('_') < 0) {
                break;
            }
            key = key.substring(key.lastIndexOf('_') + 1);
            if (ISSUE_KEY.matcher(key).matches()) {
                break;
            }
            key = null;
        }
        // Locale.ROOT keeps upper-casing independent of the server locale.
        return key == null ? null : key.toUpperCase(Locale.ROOT);
    }

    /**
     * A key written in a result file: trimmed, without surrounding quotes, upper case.
     */
    protected String preProcessKey(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding quotes can sit inside whitespace, so the value is trimmed before and after
        // the strip. For example, " 'abc-1' " gives "ABC-1".
        return StringUtils.strip(value.trim(), "\"'").trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Same as {@link #preProcessKey}.
     */
    protected String normalizeValue(String value) {
        return preProcessKey(value);
    }

    private static String join(String first, String second) {
        // If both values are blank, the second is returned as it is, and it may be null.
        if (StringUtils.isBlank(first)) {
            return second;
        }
        if (StringUtils.isBlank(second)) {
            return first;
        }
        return first + "\n" + second;
    }

    private static List<EvidenceBean> concat(List<EvidenceBean> first, List<EvidenceBean> second) {
        // Always a new list, never null. Null entries are dropped from the second list only.
        final List<EvidenceBean> all = new ArrayList<>(first == null ? Collections.emptyList() : first);
        if (second != null) {
            second.stream().filter(Objects::nonNull).forEach(all::add);
        }
        return all;
    }
}
