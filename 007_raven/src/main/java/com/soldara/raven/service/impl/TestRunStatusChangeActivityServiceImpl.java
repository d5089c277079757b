/*
 * Records status changes of a test run, or of one of its iterations, as activity entries and then
 * writes one execution activity log entry. The old status is looked up from the status id stored
 * on the run or iteration at call time. It therefore shows the prior status only if the call comes
 * before the new status is stored. Both status names are lower-cased in the entry.
 */
package com.soldara.raven.service.impl;

import com.google.common.collect.Lists;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.beans.TestExecActivityLogBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.service.ActivityLogBatch;
import com.soldara.raven.service.TestRunStatusChangeActivityService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

public class TestRunStatusChangeActivityServiceImpl implements TestRunStatusChangeActivityService {

    private final TestRunActivityManager activityManager;
    private final TestStatusManager statusManager;

    public TestRunStatusChangeActivityServiceImpl(TestRunActivityManager activityManager, TestStatusManager statusManager){
        this.activityManager = activityManager;
        this.statusManager = statusManager;
    }

    @Override
    public void logIterationStatusChange(TestRun run, TestRunIteration iteration, TestRunStatus status) {
        TestRunStatus oldStatus = statusManager.getStatus(iteration.getStatus());
        TestRunActivityItemBean activity = new TestRunActivityItemBean("Status", status.getName().toLowerCase(), oldStatus.getName().toLowerCase());
        // The iteration rank is zero-based, so adding one gives a one-based label; for example,
        // rank 0 is logged as "1".
        activityManager.addActivity(run, TestRunActivityType.CHANGE_ITERATION_STATUS, String.valueOf(iteration.getRank()+1), Lists.newArrayList(activity));
        logActivity(run);
    }

    @Override
    public void logStatusChange(TestRun run, TestRunStatus status){
        TestRunStatus oldStatus = statusManager.getStatus(run.getStatus());
        TestRunActivityItemBean activity = new TestRunActivityItemBean("Status", status.getName().toLowerCase(), oldStatus.getName().toLowerCase());
        // A run-level change has no iteration label and passes null in its place.
        activityManager.addActivity(run, TestRunActivityType.CHANGE_STATUS, null, Lists.newArrayList(activity));
        logActivity(run);
    }

    private void logActivity(TestRun run) {
        // A new batch is made for each call and flushed at once. It holds one entry with the
        // execution issue, the test issue id and the run's status as it stands at that moment.
        ActivityLogBatch activityLogBatch = new ActivityLogBatch();
        activityLogBatch.add(new TestExecActivityLogBean(run.getTestExecIssue(), run.getTestIssueId(), run.getStatus()));
        activityLogBatch.flush();
    }
}
