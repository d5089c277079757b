package com.soldara.raven.email;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * Emails about test runs: a new assignee, a final status, and a final status that unblocks the
 * next run.
 */
@RavenComponent
public interface RavenTestRunEmailService {

    /**
     * oldTestRunAssignee is the previous assignee, and testRunAssignee the new one.
     */
    void sendAssignedEmail(EmailEventType emailEventType, ApplicationUser oldTestRunAssignee,
                           ApplicationUser testRunAssignee, TestRun testRun);

    void sendFinalStatusEmail(EmailEventType emailEventType, TestRunStatus testRunStatus, TestRun testRun);

    /**
     * Tells the assignee of precedentTestRun that testRun, which comes before it, has ended.
     */
    void sendPrecedentFinalStatusEmail(EmailEventType emailEventType, TestRunStatus testRunStatus, TestRun testRun,
                                       TestRun precedentTestRun);

    /**
     * These three defaults pass every argument unchanged and in the same order to the send...Email
     * methods.
     */
    default void sendAssigneeNotification(EmailEventType emailEventType, ApplicationUser oldTestRunAssignee,
                                          ApplicationUser testRunAssignee, TestRun testRun) {
        sendAssignedEmail(emailEventType, oldTestRunAssignee, testRunAssignee, testRun);
    }

    default void sendStatusNotification(EmailEventType emailEventType, TestRunStatus testRunStatus, TestRun testRun) {
        sendFinalStatusEmail(emailEventType, testRunStatus, testRun);
    }

    /**
     * As in sendPrecedentFinalStatusEmail, the run that ended comes before precedentTestRun, whose
     * assignee is told.
     */
    default void sendPrecedentNotification(EmailEventType emailEventType, TestRunStatus testRunStatus, TestRun testRun,
                                           TestRun precedentTestRun) {
        sendPrecedentFinalStatusEmail(emailEventType, testRunStatus, testRun, precedentTestRun);
    }
}
