package com.soldara.raven.reports;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.JiraUrlCodec;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the test plan, test execution and test runs reports read alike: the status of a run, the tests counted by
 * status, the Jira defects of runs and the searches that list them, and the JQL of the executions of an environment.
 */
public final class ReportDataHelper {

    private static final Logger logger = LoggerFactory.getLogger(ReportDataHelper.class);

    private ReportDataHelper() {
    }

    /**
     * The status of the run; TODO when there is no run or its status is unknown.
     */
    public static TestRunStatus statusOf(final TestStatusManager testStatusManager, final TestRun run) {
        if (run == null) {
            return NativeTestRunStatus.TODO;
        }
        final TestRunStatus status = testStatusManager.getStatus(run.getStatus());
        if (status == null) {
            logger.warn("Unknown status {} of test run {}", run.getStatus(), run.getID());
            return NativeTestRunStatus.TODO;
        }
        return status;
    }

    /**
     * Counts each test by the status of its run, TODO without one. All statuses are in the map, in the
     * status manager's order, those no test has with 0.
     */
    public static ProgressByStatusCount countByStatus(final TestStatusManager testStatusManager, final List<Issue> tests,
                                                      final Map<Long, TestRun> runByTest) {
        final Map<String, Double> countByStatus = new LinkedHashMap<>();
        // Seeding every status with 0 first fixes the map's order to the manager's and keeps
        // unused statuses. A status not listed there is added at the end by merge.
        testStatusManager.getAllStatuses().forEach(status -> countByStatus.put(status.getName(), 0D));
        double finalCount = 0;
        double successCount = 0;
        for (Issue test : tests) {
            final TestRunStatus status = statusOf(testStatusManager, runByTest.get(test.getId()));
            // Counts are keyed by name, so statuses sharing a name share a count.
            countByStatus.merge(status.getName(), 1D, Double::sum);
            if (status.isFinal()) {
                finalCount++;
            }
            if (status.getRequirementStatus() == RequirementStatus.OK) {
                successCount++;
            }
        }
        // For 4 tests, 2 with a final status and 1 of them with requirement status OK, the totals
        // are 4, 2 and 1.
        return new ProgressByStatusCount(countByStatus, tests.size(), finalCount, successCount);
    }

    /**
     * The keys of the Jira defects of the runs (and of their steps): open while unresolved, closed
     * once resolved. Remote defects have no local issue and are left out.
     */
    public static void collectDefects(final DefectManager defectManager, final IssueManager issueManager, final List<TestRun> runs,
                                      final Set<String> openDefectKeys, final Set<String> closedDefectKeys) {
        if (runs.isEmpty()) {
            return;
        }
        // A set, so a defect linked to several runs or steps is looked up once.
        final Set<Long> defectIds = defectManager.getDefectsForRuns(runs).stream()
                .filter(defect -> defect.getAppId() == null)
                .map(TestRunDefect::getDefectIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        for (Long defectId : defectIds) {
            final Issue defect = issueManager.getIssueObject(defectId);
            // An id with no issue, such as a deleted defect, is skipped.
            if (defect == null) {
                continue;
            }
            // No resolution means unresolved. Keys are added to the caller's sets, which are not
            // cleared.
            if (defect.getResolution() == null) {
                openDefectKeys.add(defect.getKey());
            } else {
                closedDefectKeys.add(defect.getKey());
            }
        }
    }

    /**
     * The issue search of the keys ("issuekey in (...)"); empty for no keys.
     */
    public static String searchLink(final JiraBaseUrls jiraBaseUrls, final Set<String> keys) {
        if (keys.isEmpty()) {
            return "";
        }
        // For keys A-1 and A-2 the JQL is "issuekey in (A-1, A-2)", URL-encoded after
        // "/issues/?jql=", in the set's iteration order.
        return jiraBaseUrls.baseUrl() + "/issues/?jql=" + JiraUrlCodec.encode("issuekey in (" + String.join(", ", keys) + ")");
    }

    /**
     * The names of the values, none for no values.
     */
    public static <T> List<String> names(final Collection<T> values, final Function<T, String> name) {
        if (values == null) {
            return new ArrayList<>();
        }
        // Null values and null names are dropped; a null collection gives a new empty list.
        return values.stream().filter(Objects::nonNull).map(name).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * JQL of the test executions, ending with the test environment comparison left open for an
     * environment to be appended; empty when the field or the issue types are missing.
     */
    public static String environmentJqlModel(final RavenIssueTypeService issueTypeService) {
        final CustomField environmentsField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        final Optional<String> executionTypeId = issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION).map(IssueConstant::getId);
        final Optional<String> subTaskTypeId = issueTypeService.safeGetIssueType(RavenIssueType.SUBTASKTESTEXECUTION).map(IssueConstant::getId);
        // Callers must check for the empty result before appending an environment.
        if (environmentsField == null || !executionTypeId.isPresent() || !subTaskTypeId.isPresent()) {
            return "";
        }
        // For execution type 10, sub-task type 11 and field "Env" this gives: issuetype in (11,
        // 10) and "Env" =
        return "issuetype in (" + subTaskTypeId.get() + ", " + executionTypeId.get() + ") and \""
                + environmentsField.getName() + "\" = ";
    }
}
