package com.soldara.raven.datatable;

import com.soldara.raven.model.TestRun;

import java.util.List;

/**
 * Makes the order in which test runs are shown their rank in the test execution.
 */
public class TestRunSorter {

    /**
     * Gives each run its position in the list as rank (from 1) and stores the runs whose rank changed.
     */
    public void applyOrderToRank(List<TestRun> testRuns) {
        for (int i = 0; i < testRuns.size(); i++) {
            final TestRun testRun = testRuns.get(i);
            // Only runs whose rank differs are saved. A list ranked 1, 3, 2 gets its last two
            // rewritten to 2 and 3, and an unchanged order writes nothing.
            if (testRun.getRank() != i + 1) {
                testRun.setRank(i + 1);
                testRun.save();
            }
        }
    }
}
