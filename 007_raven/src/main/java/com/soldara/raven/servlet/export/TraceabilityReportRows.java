package com.soldara.raven.servlet.export;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBean;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.reports.traceability.beans.TestRunDefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the CSV rows of the traceability report from the report beans the traceability REST
 * resource returns: one row per test run of each test of a requirement, one row for a test with no
 * runs in the scope, and one row for a requirement with no tests.
 * <p>
 * Columns: requirement key, summary, issue status and coverage status, the parent requirement
 * (nested mode only), then the test key, summary and status in the scope, and the executor and
 * defects of the test run.
 */
public final class TraceabilityReportRows {

    /**
     * Several defects of a run share one cell, joined as "BUG-1, BUG-2".
     */
    private static final String DEFECT_SEPARATOR = ", ";

    private TraceabilityReportRows() {
    }

    /**
     * The column titles. The parent requirement columns are only there when requirements are not
     * flattened, since flattened rows have no parent.
     */
    public static List<String> getHeaders(I18nHelper i18n, boolean flattenRequirements) {
        final List<String> headers = new ArrayList<>();
        headers.add(i18n.getText("traceability-report-export-header-requirement-key"));
        headers.add(i18n.getText("traceability-report-export-header-requirement-summary"));
        headers.add(i18n.getText("traceability-report-export-header-requirement-issue-status"));
        headers.add(i18n.getText("traceability-report-export-header-requirement-status"));
        // Must agree with the rows: getRows always adds the two parent cells, getFlatRows none.
        // Headers and rows built in different modes misalign every column after the coverage
        // status.
        if (!flattenRequirements) {
            headers.add(i18n.getText("traceability-report-export-header-parent-requirement-key"));
            headers.add(i18n.getText("traceability-report-export-header-parent-requirement-summary"));
        }
        headers.add(i18n.getText("traceability-report-export-header-test-key"));
        headers.add(i18n.getText("traceability-report-export-header-test-summary"));
        headers.add(i18n.getText("traceability-report-export-header-test-status"));
        headers.add(i18n.getText("traceability-report-export-header-executedby"));
        headers.add(i18n.getText("traceability-report-export-header-defects"));
        return headers;
    }

    /**
     * The rows of a requirement in nested mode: only its own tests and runs, with its own coverage
     * status. A sub-requirement carries the key and summary of its parent; a top-level requirement
     * passes null for both, which gives empty cells.
     */
    public static List<List<String>> getRows(IssueManager issueManager, ReportRequirementStatusBean bean,
                                             String parentKey, String parentSummary) {
        // A hidden requirement, or one without counts, gives no row, not even the one for a
        // requirement without tests.
        if (!bean.isAllowed() || bean.getStatusCount() == null) {
            return Collections.emptyList();
        }
        final ReportRequirementStatusCount count = bean.getStatusCount();
        final List<String> requirementCells = requirementCells(issueManager, bean, count.getStatus());
        // Added right after the four requirement cells so they fall under the parent columns of
        // the nested header.
        requirementCells.add(StringUtils.defaultString(parentKey));
        requirementCells.add(StringUtils.defaultString(parentSummary));

        return buildRows(requirementCells, count.getGroupedTestRuns(), count.getOk(), count.getNok(),
                count.getNotRun(), count.getUnknown());
    }

    /**
     * The rows of a requirement in flattened mode: the tests and runs of the requirement and of all
     * its sub-requirements in one list, with the overall coverage status.
     */
    public static List<List<String>> getFlatRows(IssueManager issueManager, ReportRequirementStatusBean bean) {
        if (!bean.isAllowed() || bean.getStatusCount() == null) {
            return Collections.emptyList();
        }
        final ReportRequirementStatusCount count = bean.getStatusCount();
        final List<String> requirementCells = requirementCells(issueManager, bean, count.getOverallStatus());
        // Falls back to the requirement's own tests when no overall grouping is present, though
        // the status sets stay the overall ones.
        final Map<Issue, List<TestRunTraceabilityBean>> testRuns = count.getOverallGroupedTestRuns() != null
                ? count.getOverallGroupedTestRuns() : count.getGroupedTestRuns();

        return buildRows(requirementCells, testRuns, count.getAllOk(), count.getAllNok(), count.getAllNotRun(),
                count.getAllUnknown());
    }

    private static List<String> requirementCells(IssueManager issueManager, ReportRequirementStatusBean bean,
                                                 RequirementStatus coverage) {
        final List<String> cells = new ArrayList<>();
        cells.add(StringUtils.defaultString(bean.getIssueKey()));
        cells.add(StringUtils.defaultString(bean.getIssueSummary()));
        // The issue status comes from the issue as it is now, looked up by id; a missing issue
        // gives an empty cell.
        cells.add(getIssueStatusName(issueManager, bean.getStatusCount().getReqIssueId()));
        // A requirement without a coverage status gets an empty cell.
        cells.add(coverage != null ? coverage.getLabel() : "");
        return cells;
    }

    private static String getIssueStatusName(IssueManager issueManager, long issueId) {
        return Optional.ofNullable(issueManager.getIssueObject(issueId))
                .map(Issue::getStatus)
                .map(status -> status.getName())
                .orElse("");
    }

    private static List<List<String>> buildRows(List<String> requirementCells,
                                                Map<Issue, List<TestRunTraceabilityBean>> testRuns,
                                                Set<Long> ok, Set<Long> nok, Set<Long> notRun, Set<Long> unknown) {
        final List<List<String>> rows = new ArrayList<>();
        // A requirement without tests still gives one row so it shows in the export, with the test
        // and run cells empty.
        if (testRuns == null || testRuns.isEmpty()) {
            rows.add(row(requirementCells, "", "", "", "", ""));
            return rows;
        }

        // Row order follows the map's iteration order.
        for (Map.Entry<Issue, List<TestRunTraceabilityBean>> entry : testRuns.entrySet()) {
            final Issue test = entry.getKey();
            // The status is worked out once per test and repeated on each of its runs' rows.
            final String testStatus = getTestStatus(test.getId(), ok, nok, notRun, unknown);
            // Hidden runs are dropped before the empty check, so a test whose runs are all hidden
            // gets one row without executor and defects.
            final List<TestRunTraceabilityBean> runs = Optional.ofNullable(entry.getValue())
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .filter(TestRunTraceabilityBean::isAllowed)
                    .collect(Collectors.toList());

            if (runs.isEmpty()) {
                rows.add(row(requirementCells, test.getKey(), test.getSummary(), testStatus, "", ""));
                continue;
            }
            for (TestRunTraceabilityBean run : runs) {
                rows.add(row(requirementCells, test.getKey(), test.getSummary(), testStatus,
                        getUserDisplayName(run.getExecutedBy()), getDefectKeys(run.getDefects())));
            }
        }
        return rows;
    }

    private static List<String> row(List<String> requirementCells, String testKey, String testSummary,
                                    String testStatus, String executedBy, String defects) {
        // Copied because every row of the requirement starts from the same list; adding to it
        // directly would change all of them.
        final List<String> row = new ArrayList<>(requirementCells);
        row.add(StringUtils.defaultString(testKey));
        row.add(StringUtils.defaultString(testSummary));
        row.add(testStatus);
        row.add(executedBy);
        row.add(defects);
        return row;
    }

    /**
     * A test is counted in one status set per requirement; the precedence follows the coverage:
     * NOK, then UNKNOWN, then NOT RUN, then OK.
     */
    private static String getTestStatus(Long testId, Set<Long> ok, Set<Long> nok, Set<Long> notRun, Set<Long> unknown) {
        if (nok.contains(testId)) {
            return RequirementStatus.NOK.getLabel();
        }
        if (unknown.contains(testId)) {
            return RequirementStatus.UNKNOWN.getLabel();
        }
        if (notRun.contains(testId)) {
            return RequirementStatus.NOTRUN.getLabel();
        }
        if (ok.contains(testId)) {
            return RequirementStatus.OK.getLabel();
        }
        // A test in none of the sets gets an empty status cell.
        return "";
    }

    /**
     * The executor is kept as a user key; a key that matches no user is written as it is.
     */
    private static String getUserDisplayName(String userKey) {
        if (StringUtils.isBlank(userKey)) {
            return "";
        }
        return UserUtil.getUserByKey(userKey).map(ApplicationUser::getDisplayName).orElse(userKey);
    }

    private static String getDefectKeys(List<TestRunDefectTraceabilityBean> defects) {
        if (defects == null) {
            return "";
        }
        // Hidden defects and null keys are left out, and a defect linked twice shows once; the
        // keys keep the order of the list.
        return defects.stream()
                .filter(TestRunDefectTraceabilityBean::isAllowed)
                .map(TestRunDefectTraceabilityBean::getKey)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.joining(DEFECT_SEPARATOR));
    }
}
