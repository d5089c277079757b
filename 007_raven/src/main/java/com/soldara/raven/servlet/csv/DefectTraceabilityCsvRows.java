package com.soldara.raven.servlet.csv;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the CSV rows of the defect traceability report from the defect beans the report data
 * provider returns: one row per test run of a defect, or a single row for a defect without runs.
 * Defects and runs the user may not see give no row.
 */
public final class DefectTraceabilityCsvRows {

    private DefectTraceabilityCsvRows() {
    }

    /**
     * The column titles: the defect's key, summary, status, step and assignee, then the user that
     * executed the test run.
     */
    public static List<String> header(I18nHelper i18n) {
        return Arrays.asList(
                i18n.getText("defect-traceability-report-export-header-defect-key"),
                i18n.getText("defect-traceability-report-export-header-defect-summary"),
                i18n.getText("defect-traceability-report-export-header-defect-status"),
                i18n.getText("defect-traceability-report-export-header-defect-step"),
                i18n.getText("defect-traceability-report-export-header-defect-assignee"),
                i18n.getText("defect-traceability-report-export-header-executedby"));
    }

    /**
     * The rows of one defect. User keys are written as display names through the given map; a key
     * missing from it is written as it is.
     */
    public static List<List<String>> rows(DefectTraceabilityBean defect, Map<String, String> userKeyToDisplayName) {
        // A defect the user may not see gives no row at all, not even one without runs.
        if (!defect.isAllowed()) {
            return Collections.emptyList();
        }
        // With no map, every user key is written as it is.
        final Map<String, String> displayNames = userKeyToDisplayName != null ? userKeyToDisplayName : Collections.emptyMap();
        // Null values become empty cells so every row keeps the six columns of the header.
        final List<String> defectCells = Arrays.asList(
                StringUtils.defaultString(defect.getKey()),
                StringUtils.defaultString(defect.getSummary()),
                StringUtils.defaultString(defect.getStatus()),
                defect.getStep() != null ? String.valueOf(defect.getStep()) : "",
                toDisplayName(defect.getAssignee(), displayNames));

        // Runs are filtered before the empty check, so a defect whose runs are all hidden still
        // gets one row with an empty executor.
        final List<TestRunTraceabilityBean> runs = defect.getTestRunBeans() == null
                ? Collections.emptyList()
                : defect.getTestRunBeans().stream().filter(TestRunTraceabilityBean::isAllowed).collect(Collectors.toList());

        if (runs.isEmpty()) {
            return Collections.singletonList(row(defectCells, ""));
        }
        final List<List<String>> rows = new ArrayList<>();
        for (TestRunTraceabilityBean run : runs) {
            rows.add(row(defectCells, toDisplayName(run.getExecutedBy(), displayNames)));
        }
        return rows;
    }

    private static List<String> row(List<String> defectCells, String executedBy) {
        // Copied because the defect cells are a fixed-size list that cannot take the extra cell,
        // and every row of the defect starts from it.
        final List<String> row = new ArrayList<>(defectCells);
        row.add(executedBy);
        return row;
    }

    private static String toDisplayName(String userKey, Map<String, String> displayNames) {
        // A blank key gives an empty cell without a lookup.
        if (StringUtils.isBlank(userKey)) {
            return "";
        }
        return displayNames.getOrDefault(userKey, userKey);
    }
}
