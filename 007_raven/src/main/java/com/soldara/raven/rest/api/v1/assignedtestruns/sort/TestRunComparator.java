/*
 * Orders test runs by their test execution issues, looked up through a caller-supplied map from
 * run ID to issue. Runs on different executions sort earliest first by the execution's start-date
 * custom field, with the issue's creation date as fallback. Runs on the same execution sort by
 * rank, lowest first. A pair compares as equal when either run is missing from the map or a date
 * is unavailable.
 */
package com.soldara.raven.rest.api.v1.assignedtestruns.sort;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orders test runs by the start date (or creation date) of their test executions,
 * and by rank when both runs belong to the same test execution.
 */
public class TestRunComparator implements Comparator {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunComparator.class);

    private final Map<Integer, Issue> issueMap;
    private final CustomField startDateField;

    public TestRunComparator(final Map<Integer, Issue> issueMap) {
        this.issueMap = issueMap;
        // The start-date field is resolved once per comparator, and every comparison in a sort
        // reuses it.
        this.startDateField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE);
    }

    public int compareRuns(TestRun testRun1, TestRun testRun2) {
        if (!issueMap.containsKey(testRun1.getID()) || !issueMap.containsKey(testRun2.getID())) {
            return 0;
        }

        Issue testExec1 = issueMap.get(testRun1.getID());
        Issue testExec2 = issueMap.get(testRun2.getID());

        // Same execution is decided by issue ID, not object identity, so two map entries for one
        // execution still compare by rank.
        if (testExec1.getId().equals(testExec2.getId())) {
            return compareByRank(testRun1, testRun2);
        } else {
            // A start date set on the execution wins; only when it is null does the creation date
            // stand in.
            Date date1 = Optional.ofNullable((Date) testExec1.getCustomFieldValue(startDateField)).orElseGet(testExec1::getCreated);
            Date date2 = Optional.ofNullable((Date) testExec2.getCustomFieldValue(startDateField)).orElseGet(testExec2::getCreated);

            if (date1 == null || date2 == null) {
                LOG.warn("Unable to sort test runs {} and {}. Dates were not available.",
                        testRun1.getID(), testRun2.getID());
                return 0;
            } else {
                return date1.compareTo(date2);
            }
        }
    }

    private int compareByRank(@Nonnull TestRun testRun1, @Nonnull TestRun testRun2) {
        // Three-way rank compare: ranks 3 and 5 give -1, ranks 5 and 3 give 1, and equal ranks
        // give 0.
        return testRun1.getRank() < testRun2.getRank() ? -1 : (testRun1.getRank() > testRun2.getRank() ? 1 : 0);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casts both arguments to TestRun, so this comparator only works on lists of runs.
        return compareRuns((TestRun) o1, (TestRun) o2);
    }
}
