/*
 * Sends HTML emails about a single test run when it is assigned, when it reaches a final status,
 * and when a precedent run reaches a final status. Each public method first loads a triple of test
 * issue, test execution issue and associated test plans. It stops if either issue is missing or
 * the event's scheme does not cover the execution issue, and otherwise builds a subject, a
 * template context and attachments before calling sendEmail. sendEmail renders the template and
 * delivers it to the scheme's recipients, adding the run's assignee when asked.
 */
package com.soldara.raven.email.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.email.RavenEmailService;
import com.soldara.raven.email.RavenTestRunEmailService;
import com.soldara.raven.email.model.EmailAttachment;
import com.soldara.raven.email.EmailEventType;
import com.soldara.raven.email.AttachmentType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.MutualTestPlansUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenTestRunEmailServiceImpl implements RavenTestRunEmailService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenTestRunEmailServiceImpl.class);

    /**
     * Shown in the assignment subject instead of a display name when the run has no new assignee.
     */
    private static final String UNASSIGNED = "Unassigned";

    /**
     * Keys of the template context; the PRECEDENT_ variants let a second run's data sit beside the
     * first run's data in the same map.
     */
    private static final String OLD_TEST_RUN_ASSIGNEE = "oldTestRunAssignee";
    private static final String TEST_RUN_ASSIGNEE = "testRunAssignee";
    private static final String TEST_RUN_ID = "testRunId";
    private static final String TEST = "test";
    private static final String TEST_EXECUTION = "testExecution";
    private static final String TEST_PLANS = "testPlans";
    private static final String PRECEDENT_TEST_RUN_ID = "precedentTestRunId";
    private static final String PRECEDENT_TEST = "precedentTest";
    private static final String PRECEDENT_TEST_EXECUTION = "precedentTestExecution";
    private static final String STATUS = "status";
    private static final String PRECEDENT_TEST_PLANS = "precedentTestPlans";

    private final RavenEmailService emailService;
    private final RavenNotificationSchemeManager notificationSchemeManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final UserManager userManager;
    private final I18nHelper i18nHelper;


    public RavenTestRunEmailServiceImpl(RavenEmailService emailService, RavenNotificationSchemeManager notificationSchemeManager,
                                         RavenIssueLinkManager issueLinkManager, RavenIssueTypeService issueTypeService,
                                         IssueManager issueManager, UserManager userManager, I18nHelper i18nHelper) {
        this.emailService = emailService;
        this.notificationSchemeManager = notificationSchemeManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.userManager = userManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * The subject names the test, the new assignee or UNASSIGNED, and the execution key. The
     * context merges base params, run params, both assignees (either may be null) and attachment
     * params, and sendEmail is told to include the assignee.
     */
    @Override
    public void sendAssignedEmail(
            EmailEventType emailEventType,
            ApplicationUser oldTestRunAssignee,
            ApplicationUser testRunAssignee,
            TestRun testRun) {
        Triple<Issue, Issue, List<Issue>> triple = loadTriple(testRun);
        if (!isTripleValid(triple)) {
            LOG.debug("Invalid Test Run issues. Mail won't be sent.");
            return;
        }

        // The scheme check uses the execution issue, so when the execution is outside the scheme,
        // no mail is sent about the test.
        if (!isSchemeActive(triple.getMiddle(), emailEventType)) {
            LOG.debug("Notification scheme is not active.");
            return;
        }

        String subject = i18nHelper.getText("raven.email.subject.test-run.assigned",
                triple.getLeft().getKey(), triple.getLeft().getSummary(),
                testRunAssignee == null ? UNASSIGNED : testRunAssignee.getDisplayName(), triple.getMiddle().getKey());

        // -1 is the order value passed on to AttachmentType.getTestRunAttachments; the precedent
        // email passes 0 instead.
        List<EmailAttachment> attachments = loadAttachments(triple.getMiddle(), triple.getRight(), -1);

        Map<String, Object> context = emailService.getBaseParams(triple.getMiddle().getProjectObject(), emailEventType);
        context.putAll(testRunParams(testRun, triple));
        context.putAll(assigneeParams(oldTestRunAssignee, testRunAssignee));
        context.putAll(emailService.getAttachmentParams(attachments));

        sendEmail(emailEventType, subject, context, testRun, triple, attachments, true);
    }

    /**
     * Performs the same checks as sendAssignedEmail, with the status name upper-cased in the
     * subject and the status object stored under status in the context. sendToAssignee is false,
     * so only the scheme's recipients are mailed, and getRecipients is called with its flag set to
     * false.
     */
    @Override
    public void sendFinalStatusEmail(
            EmailEventType emailEventType,
            TestRunStatus testRunStatus,
            TestRun testRun) {
        Triple<Issue, Issue, List<Issue>> triple = loadTriple(testRun);

        if (!isTripleValid(triple)) {
            LOG.debug("Invalid Test Run issues. Mail won't be sent.");
            return;
        }
        if (!isSchemeActive(triple.getMiddle(), emailEventType)) {
            LOG.debug("Notification scheme is not active.");
            return;
        }

        String subject = i18nHelper.getText("raven.email.subject.test-run.has-final-status",
                triple.getLeft().getKey(), triple.getLeft().getSummary(),
                testRunStatus.getName().toUpperCase(), triple.getMiddle().getKey());

        Map<String, Object> context = emailService.getBaseParams(triple.getMiddle().getProjectObject(), emailEventType);
        context.putAll(testRunParams(testRun, triple));
        context.putAll(statusParams(testRunStatus));

        List<EmailAttachment> attachments = loadAttachments(triple.getMiddle(), triple.getRight(), -1);
        context.putAll(emailService.getAttachmentParams(attachments));

        sendEmail(emailEventType, subject, context, testRun, triple, attachments, false);
    }

    /**
     * Two runs are involved: testRun is the run whose final status is reported, and
     * precedentTestRun is the run whose recipients are mailed. Both triples must be valid. The
     * scheme check, base params, main run params, attachments and recipients all use the precedent
     * triple, while the subject and the precedent* context keys describe testRun.
     */
    @Override
    public void sendPrecedentFinalStatusEmail(EmailEventType emailEventType, TestRunStatus testRunStatus, TestRun testRun, TestRun precedentTestRun) {
        Triple<Issue, Issue, List<Issue>> triple = loadTriple(testRun);

        if (!isTripleValid(triple)) {
            LOG.debug("Invalid Precedent Test Run issues. Mail won't be sent.");
            return;
        }

        Triple<Issue, Issue, List<Issue>> precedentTriple = loadTriple(precedentTestRun);

        if (!isTripleValid(precedentTriple)) {
            LOG.debug("Invalid Test Run issues. Mail won't be sent.");
            return;
        }

        if (!isSchemeActive(precedentTriple.getMiddle(), emailEventType)) {
            LOG.debug("Notification scheme is not active.");
            return;
        }

        String subject = i18nHelper.getText("raven.email.subject.precedent-test-run.has-final-status",
                triple.getLeft().getKey(), triple.getLeft().getSummary(),
                testRunStatus.getName().toUpperCase(), triple.getMiddle().getKey());

        Map<String, Object> context = emailService.getBaseParams(precedentTriple.getMiddle().getProjectObject(), emailEventType);
        context.putAll(testRunParams(precedentTestRun, precedentTriple));
        context.putAll(precedentParams(testRun, triple));
        context.putAll(statusParams(testRunStatus));

        List<EmailAttachment> attachments = loadAttachments(precedentTriple.getMiddle(), precedentTriple.getRight(), 0);
        context.putAll(emailService.getAttachmentParams(attachments));

        sendEmail(emailEventType, subject, context, precedentTestRun, precedentTriple, attachments, true);
    }

    /**
     * True only when the event has a scheme and emailService reports that the execution issue
     * belongs to it.
     */
    private boolean isSchemeActive(Issue testExecIssue, EmailEventType emailEventType) {
        return notificationSchemeManager.getScheme(emailEventType.getNotificationEvent())
                .filter(scheme -> emailService.isIssueInScheme(testExecIssue, scheme))
                .isPresent();
    }

    /**
     * Stops with an error log when the template does not render. Recipients are resolved from the
     * execution issue. With sendToAssignee, the assignee's address is added to the set that
     * getRecipients returned, so that set must be modifiable. Nothing is sent when the event has
     * no scheme.
     */
    private void sendEmail(EmailEventType emailEventType, String subject, Map<String, Object> context, TestRun testRun,
                           Triple<Issue, Issue, List<Issue>> triple, List<EmailAttachment> attachments, boolean sendToAssignee) {
        Optional<String> templateContent = emailService.getTemplate(emailEventType, context);
        if (!templateContent.isPresent()) {
            LOG.error("Error getting email template {}", emailEventType.getTemplateName());
            return;
        }

        notificationSchemeManager.getScheme(emailEventType.getNotificationEvent())
                .ifPresent(scheme -> {
                    Set<String> recipients = emailService.getRecipients(triple.getMiddle(), scheme, sendToAssignee);
                    if (sendToAssignee) {
                        ApplicationUser testRunAssignee = findAssignee(testRun, triple.getMiddle());
                        if (testRunAssignee != null) {
                            recipients.add(testRunAssignee.getEmailAddress());
                        }
                    }
                    LOG.debug("Sending emails for event {}", i18nHelper.getText(emailEventType.getNotificationEvent().getI18nKey()));
                    emailService.deliver(recipients, subject, templateContent.get(), attachments, "text/html");
                });
    }

    private Triple<Issue, Issue, List<Issue>> loadTriple(TestRun testRun) {
        Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        Issue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());

        // Missing issues yield an invalid triple instead of failing on the plan lookup
        if (testIssue == null || testExecIssue == null) {
            return new ImmutableTriple<>(testIssue, testExecIssue, Collections.emptyList());
        }

        // Plans are looked up from the keys of both issues.
        List<Issue> plansAssociatedToTest = MutualTestPlansUtil.getAssociatedTestPlans(testIssue.getKey(), testExecIssue.getKey(), issueManager, issueLinkManager);
        return new ImmutableTriple<>(testIssue, testExecIssue, plansAssociatedToTest);
    }

    /**
     * Only the two issues are required; an empty plan list still counts as valid.
     */
    private boolean isTripleValid(Triple<Issue, Issue, List<Issue>> triple) {
        return triple.getLeft() != null && triple.getMiddle() != null;
    }

    /**
     * Prefers the user stored on the run, looked up by key. If no user is found, it falls back to
     * the execution issue's assignee, which may also be null.
     */
    private ApplicationUser findAssignee(TestRun testRun, Issue testExecIssue) {
        ApplicationUser assignee = userManager.getUserByKey(testRun.getAssignee());
        if (assignee == null) {
            assignee = testExecIssue.getAssignee();
        }
        return assignee;
    }

    /**
     * HashMap accepts null values, so a missing assignee is stored as null under its key.
     */
    private Map<String, Object> assigneeParams(ApplicationUser oldTestRunAssignee, ApplicationUser testRunAssignee) {
        Map<String, Object> assigneeParams = new HashMap<>();
        assigneeParams.put(OLD_TEST_RUN_ASSIGNEE, oldTestRunAssignee);
        assigneeParams.put(TEST_RUN_ASSIGNEE, testRunAssignee);
        return assigneeParams;
    }

    private Map<String, Object> testRunParams(TestRun testRun, Triple<Issue, Issue, List<Issue>> triple) {
        return buildParams(testRun, triple, TEST_RUN_ID, TEST, TEST_EXECUTION, TEST_PLANS);
    }

    private Map<String, Object> precedentParams(TestRun testRun, Triple<Issue, Issue, List<Issue>> triple) {
        return buildParams(testRun, triple, PRECEDENT_TEST_RUN_ID, PRECEDENT_TEST, PRECEDENT_TEST_EXECUTION, PRECEDENT_TEST_PLANS);
    }

    /**
     * Shared by testRunParams and precedentParams, which differ only in the four key names, so the
     * same triple fields end up under either the plain keys or the precedent keys.
     */
    @NotNull
    private Map<String, Object> buildParams(TestRun testRun, Triple<Issue, Issue, List<Issue>> triple, String testRunIdKey, String testIssueKey, String testExecIssueKey, String testPlansKey) {
        Map<String, Object> params = new HashMap<>();
        params.put(testRunIdKey, testRun.getID());
        params.put(testIssueKey, triple.getLeft());
        params.put(testExecIssueKey, triple.getMiddle());
        params.put(testPlansKey, triple.getRight());
        return params;
    }

    /**
     * Stores the status object itself, not its name.
     */
    private Map<String, Object> statusParams(TestRunStatus finalStatus) {
        Map<String, Object> statusParams = new HashMap<>();
        statusParams.put(STATUS, finalStatus);
        return statusParams;
    }

    /**
     * The set of attachments depends on whether the issue is a test execution, whether any plans
     * exist, and the order value the caller passes.
     */
    private List<EmailAttachment> loadAttachments(Issue testExecIssue, List<Issue> testPlans, int order) {
        List<AttachmentType> attachmentTypes = AttachmentType.getTestRunAttachments(issueTypeService.isTestExecution(testExecIssue),
                CollectionUtils.isNotEmpty(testPlans), order);
        return emailService.getAttachments(attachmentTypes);
    }

}
