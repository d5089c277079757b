package com.soldara.raven.datatable.dynamicfilter;

import com.soldara.raven.beans.DynamicFilterDateBean;
import com.soldara.raven.layout.columns.project.NativeTestColumnLayoutItem;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.DynamicFilterTestRunUtil;
import com.soldara.raven.util.TestExecFilterProps;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a test run against the test run filters of a data table (the column searches of its options, as read
 * from the dynamic filter by {@link DynamicFilterTestRunUtil#extractTestRunFieldFromRequest}). Each check matches
 * every run when its filter is absent or blank.
 */
public class TestRunFiltersHelper {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunFiltersHelper.class);

    /**
     * Listed in a filter to ask for runs without assignee. It is compared exactly, with no
     * trimming or case folding.
     */
    private static final String UNASSIGNED = "\u241eunassigned\u241e";

    /**
     * The defects filter is keyed by the id of the test run defects column; only "true" restricts the runs
     * (to those with defects), as the defects flag of the testExecutionTests JQL function.
     */
    private static final String DEFECTS = NativeTestColumnLayoutItem.TESTRUN_DEFECTS.getId();

    private final TestStatusManager testStatusManager;
    private final TestRunRepository testRunRepository;

    public TestRunFiltersHelper(TestStatusManager testStatusManager, TestRunRepository testRunRepository) {
        this.testStatusManager = testStatusManager;
        this.testRunRepository = testRunRepository;
    }

    /**
     * The status filter is a comma separated list of status names (any case) or ids.
     */
    public boolean matchesStatus(TestRun testRun, Map<String, String> filters) {
        // The status list is split with the same parser as the executed by list; an empty set
        // means no filter.
        final Set<String> statuses = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(TestExecFilterProps.TESTRUNSTATUS.getName()));
        if (statuses.isEmpty()) {
            return true;
        }
        final TestRunStatus status = testStatusManager.getStatus(testRun.getStatus());
        // A value matches the run's status id as text, or its status name in any case. For an id
        // with no known status, only the id comparison applies.
        return statuses.stream().anyMatch(value -> value.equals(String.valueOf(testRun.getStatus()))
                || (status != null && value.equalsIgnoreCase(status.getName())));
    }

    /**
     * The executed by filter is a comma separated list of user names; a run without user matches the unassigned
     * token.
     */
    public boolean matchesExecutedBy(TestRun testRun, Map<String, String> filters) {
        // The empty filter case is left to isExecutedByUser.
        final Set<String> executedBy = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(TestExecFilterProps.TESTRUN_EXECUTED_BY.getName()));
        return DynamicFilterTestRunUtil.isExecutedByUser(testRun, executedBy);
    }

    /**
     * The assignee filter is a comma separated list of user keys; a run without assignee matches the unassigned
     * token.
     */
    public boolean matchesAssignee(TestRun testRun, Map<String, String> filters) {
        final Set<String> assignees = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(TestExecFilterProps.TESTRUNASSIGNEE.getName()));
        if (assignees.isEmpty()) {
            return true;
        }
        // A blank assignee matches only the unassigned token. Otherwise the trimmed assignee key
        // must match exactly.
        return StringUtils.isBlank(testRun.getAssignee()) ? assignees.contains(UNASSIGNED)
                : assignees.contains(testRun.getAssignee().trim());
    }

    /**
     * The started date filter, from the keys of the begin date property with their ":previous", ":next",
     * ":after" and ":before" suffixes; a run not started yet does not match a present filter.
     */
    public boolean matchesStartedDate(TestRun testRun, Map<String, String> filters) {
        // An absent filter reaches isInsideDateCriteria as null.
        final DynamicFilterDateBean beginDate = DynamicFilterTestRunUtil.parseBeginDate(filters).orElse(null);
        return DynamicFilterTestRunUtil.isInsideDateCriteria(beginDate, testRun.getStartDate());
    }

    /**
     * The finished date filter, read as the started date filter from the keys of the end date property.
     */
    public boolean matchesFinishedDate(TestRun testRun, Map<String, String> filters) {
        final DynamicFilterDateBean endDate = DynamicFilterTestRunUtil.parseEndDate(filters).orElse(null);
        return DynamicFilterTestRunUtil.isInsideDateCriteria(endDate, testRun.getFinishDate());
    }

    /**
     * With the defects filter "true", a run matches when it or one of its step results has a defect.
     */
    public boolean matchesDefects(TestRun testRun, Map<String, String> filters) {
        // Only "true", trimmed but in that exact case, restricts the runs. " true " does, while
        // "TRUE", "false" or no value match every run.
        if (!"true".equals(StringUtils.trim(filters.get(DEFECTS)))) {
            return true;
        }
        // One repository lookup per run checked, and only while the filter is on.
        final boolean hasDefects = !testRunRepository.getDefects(testRun.getID()).isEmpty();
        LOG.debug("Test run {} has defects: {}", testRun.getID(), hasDefects);
        return hasDefects;
    }
}
