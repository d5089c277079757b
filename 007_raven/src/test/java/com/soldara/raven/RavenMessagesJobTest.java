package com.soldara.raven;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.startup.InMemoryMailQueue;
import com.atlassian.jira.startup.InMemoryNotificationSchemeManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import javax.mail.Multipart;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's messages and e-mails as a user gets them (needs the PostgreSQL of .ci/run).
 */
public class RavenMessagesJobTest {

    private static final String PROJECT_KEY = "MSGS";

    /**
     * ASSIGN_ISSUES lets the logged-in tester assign the run to another user.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Messages", "writer", "Writer", "writer@example.com",
            ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
            ProjectPermissions.LINK_ISSUES, ProjectPermissions.ASSIGN_ISSUES);

    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void runAssignedToAUserMailsThemARenderedMailNamingTheTestAndTheTestExecution() throws Exception {
        // the project has the host's notification scheme, where its settings switch the test run e-mails on
        ((InMemoryNotificationSchemeManager) ComponentAccessor.getComponent(NotificationSchemeManager.class)).addSchemeTo(host.project);
        // Turned on after the scheme is attached, since the settings belong to the project's
        // scheme.
        host.bean(RavenNotificationSchemeManager.class).enableTestRunNotifications(host.project);
        Issue test = host.createGenericTest("Mailed test");
        Issue execution = host.createIssue(RavenIssueType.TESTEXECUTION, "Mailed execution");
        TestRun run = host.addToExecution(execution, test);
        // The assignee only needs to see and edit issues; the tester does the assigning.
        host.createUser("tina", "Tina Tester", "tina@example.com", ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.EDIT_ISSUES);

        ServiceResultBean<String> assigned = host.bean(TestRunService.class)
                .assignTestRun(host.bean(TestRunManager.class).getTestRunById(run.getID()), "tina");
        assertTrue(String.valueOf(assigned.getErrorMessages()), !assigned.hasErrors());

        // The queue is shared by every test of the class, so mails are picked by recipient; the
        // casts fail if the host uses another queue or item type.
        List<Email> toTina = ((InMemoryMailQueue) ComponentAccessor.getComponent(MailQueue.class)).getQueue().stream()
                .map(item -> ((SingleMailQueueItem) item).getEmail()).filter(mail -> "tina@example.com".equals(mail.getTo()))
                .collect(Collectors.toList());
        assertEquals(1, toTina.size());
        Email mail = toTina.get(0);
        // For example: "(MSGS-2) The test run of MSGS-1 Mailed test is assigned to Tina Tester".
        assertEquals("(" + execution.getKey() + ") The test run of " + test.getKey() + " Mailed test is assigned to Tina Tester",
                mail.getSubject());
        // The "</a>" shows that the key is rendered as a link, with the summary after it.
        assertTrue(mail.getBody(), mail.getBody().contains(test.getKey() + "</a> Mailed test in the Test Execution"));
        assertTrue(mail.getBody(), mail.getBody().contains(execution.getKey() + "</a> Mailed execution"));
        assertTrue(mail.getBody(), mail.getBody().contains("is assigned to Tina Tester"));
        // the icons the mail's template shows go with it
        Multipart images = mail.getMultipart();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < images.getCount(); i++) {
            names.add(images.getBodyPart(i).getFileName());
        }
        // The list is compared in order, so the attachments must come in the template's order.
        assertEquals(List.of("test.png", "test-execution.png", "details-view.png"), names);
    }
}
