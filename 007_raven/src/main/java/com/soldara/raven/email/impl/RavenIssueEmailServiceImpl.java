/*
 * Builds and sends HTML notification emails about changes to a test issue: single before/after
 * value changes, tables of per-step changes and position-by-position comparisons of whole step
 * lists. Every path fills a parameter map that starts from emailService.getBaseParams, adds the
 * issue, an isTable flag, the change data and the parameters of the detail-view icon attachment,
 * renders it with emailService.getTemplate and passes the result to emailService.deliver with a
 * subject from buildSubject. Recipients come from the scheme that notificationSchemeManager
 * returns for the notification event; when there is no scheme, nothing is delivered. The
 * onPreconditionUpdated methods also publish an IssueEvent before sending the email.
 */
package com.soldara.raven.email.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.email.RavenEmailService;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.email.model.EmailAttachment;
import com.soldara.raven.email.model.StepChange;
import com.soldara.raven.email.EmailEventType;
import com.soldara.raven.email.AttachmentType;
import com.soldara.raven.notification.NotificationEvent;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.util.RavenCollectionUtils;
import com.soldara.raven.util.UserUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenIssueEmailServiceImpl implements RavenIssueEmailService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueEmailServiceImpl.class);

    private final RavenNotificationSchemeManager notificationSchemeManager;
    private final EventPublisher eventPublisher;
    private final RavenEmailService emailService;
    private final I18nHelper i18nHelper;

    public RavenIssueEmailServiceImpl(RavenNotificationSchemeManager notificationSchemeManager,
                                      EventPublisher eventPublisher, RavenEmailService emailService, I18nHelper i18nHelper) {
        this.notificationSchemeManager = notificationSchemeManager;
        this.eventPublisher = eventPublisher;
        this.emailService = emailService;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Takes base params from the two-argument getBaseParams. sendPreconditionEmailAs follows the
     * same path with the overload that takes a user.
     */
    @Override
    public void sendPreconditionEmail(EmailEventType emailEventType, @Nullable String changeName, @Nullable String beforeValue, @Nullable String afterValue, Issue issue) {
        sendTemplatedEmail(emailEventType, changeName, beforeValue, afterValue, issue, emailService.getBaseParams(issue.getProjectObject(), emailEventType));
    }

    /**
     * Same as sendPreconditionEmail except that the base params are built for the given user,
     * which onPreconditionUpdatedBy depends on.
     */
    @Override
    public void sendPreconditionEmailAs(EmailEventType emailEventType, @Nullable String changeName, @Nullable String beforeValue, @Nullable String afterValue, Issue issue, ApplicationUser user) {
        sendTemplatedEmail(emailEventType, changeName, beforeValue, afterValue, issue, emailService.getBaseParams(issue.getProjectObject(), emailEventType, user));
    }

    /**
     * Shared path for a single value. The three texts are HTML-escaped, with null turned into an
     * empty string, and isTable is false. The rendered body goes to the recipients of the scheme
     * for the event. The template is rendered before the scheme is looked up, so a template that
     * fails to render stops the send with an error log even when no scheme would have matched.
     */
    private void sendTemplatedEmail(EmailEventType emailEventType, @Nullable String changeName, @Nullable String beforeValue, @Nullable String afterValue, Issue issue, Map<String, Object> params) {

        LOG.debug("Test and/or Pre-Condition emails will be send");

        List<EmailAttachment> attachments = emailService.getAttachments(Collections.singletonList(AttachmentType.DETAILS_VIEW_ICON));

        params.put("test", issue);
        params.put("isTable", false);

        params.put("changeName", escapeHtml(changeName));
        params.put("beforeValue", escapeHtml(beforeValue));
        params.put("afterValue", escapeHtml(afterValue));
        // Attachment params must be in the map before getTemplate is called, because the template
        // is rendered from this map; putAll replaces any earlier entry that has the same key.
        params.putAll(emailService.getAttachmentParams(attachments));

        Optional<String> templateContent = emailService.getTemplate(emailEventType, params);
        if (!templateContent.isPresent()) {
            LOG.error("Error getting email template {}", emailEventType.getTemplateName());
            return;
        }

        String emailSubjectParm = buildSubject(issue);

        // When the event has no scheme, nothing is sent and nothing is logged.
        notificationSchemeManager.getScheme(emailEventType.getNotificationEvent())
                .ifPresent(scheme -> {
                    Set<String> recipients = emailService.getRecipients(issue, scheme, true);
                    emailService.deliver(recipients, emailSubjectParm, templateContent.get(), attachments, "text/html");
                });
    }

    /**
     * Recipients are resolved first, so an empty audience returns before any attachments or
     * templates are loaded. The label is stored with null replaced by an empty string, and
     * toChangeMap turns the steps into an ordered map from name to pair. The
     * TEST_PRECONDITION_UPDATED_EVENT params and template are used whatever change the label
     * describes.
     */
    @Override
    public void sendStepChangeEmail(String changeName, List<StepChange> steps, Issue issue) {
        Set<String> recipients = getRecipients(issue);
        if(CollectionUtils.isEmpty(recipients)) {
            LOG.debug("No recipients for manual test steps update email for issue '{}'", issue.getKey());
            return;
        }
        LOG.debug("Manual test Step update email will be sent");

        List<EmailAttachment> attachments = emailService.getAttachments(Collections.singletonList(AttachmentType.DETAILS_VIEW_ICON));

        Map<String, Object> params = emailService.getBaseParams(issue.getProjectObject(), EmailEventType.TEST_PRECONDITION_UPDATED_EVENT);
        params.put("test", issue);
        params.put("isTable", Boolean.TRUE);
        params.put("changeName", StringUtils.defaultString(changeName));
        params.put("changes", toChangeMap(steps));

        sendPreconditionTemplateEmail(issue, attachments, params, recipients);
    }

    /**
     * This and the next three single-step wrappers differ only in the i18n key used as the change
     * label.
     */
    @Override
    public void sendStepEditEmail(List<StepChange> steps, Issue issue) {
        sendStepChangeEmail(i18nHelper.getText("raven.email.body.step.edit"), steps, issue);
    }

    @Override
    public void sendStepCreateEmail(List<StepChange> step, Issue issue) {
        sendStepChangeEmail(i18nHelper.getText("raven.email.body.step.create"), step, issue);
    }

    @Override
    public void sendStepDeleteEmail(List<StepChange> step, Issue issue) {
        sendStepChangeEmail(i18nHelper.getText("raven.email.body.step.delete"), step, issue);
    }

    @Override
    public void sendStepCloneEmail(List<StepChange> step, Issue issue) {
        sendStepChangeEmail(i18nHelper.getText("raven.email.body.step.clone"), step, issue);
    }

    /**
     * Variant for lists of steps: old and new step texts are compared position by position in
     * sendStepsEmail.
     */
    @Override
    public void sendStepsUpdatedEmail(List<String> oldStep, List<String> newStep, Issue issue) {
        sendStepsEmail(i18nHelper.getText("raven.email.body.steps.updated"), issue, oldStep, newStep);
    }

    /**
     * A creation has no earlier steps, so the before list is empty and pairSteps yields exactly
     * one pair per new step.
     */
    @Override
    public void sendStepsCreatedEmail(List<String> stepList, Issue issue) {
        sendStepsEmail(i18nHelper.getText("raven.email.body.steps.created"), issue, Collections.emptyList(), stepList);
    }

    /**
     * Same flow as sendStepChangeEmail, but changes is a list of positional pairs instead of a map
     * keyed by name, and withAllSteps is set to true. An empty recipient set returns here without
     * a log line.
     */
    private void sendStepsEmail(String changeName, Issue issue, List<String> before, List<String> after) {
        Set<String> recipients = getRecipients(issue);
        if (CollectionUtils.isEmpty(recipients)) {
            return;
        }
        LOG.debug("Manual test Step update email will be sent");
        List<EmailAttachment> attachments = emailService.getAttachments(Collections.singletonList(AttachmentType.DETAILS_VIEW_ICON));

        Map<String, Object> params = emailService.getBaseParams(issue.getProjectObject(), EmailEventType.TEST_PRECONDITION_UPDATED_EVENT);
        params.put("test", issue);
        params.put("isTable", Boolean.TRUE);
        params.put("changeName", StringUtils.defaultString(changeName));
        params.put("changes", pairSteps(before, after));
        params.put("withAllSteps", Boolean.TRUE);

        sendPreconditionTemplateEmail(issue, attachments, params, recipients);
    }

    /**
     * Recipients for the precondition-updated event. When there is no scheme, the result is an
     * empty set, and callers treat that as nothing to send.
     */
    private Set<String> getRecipients(Issue issue) {
        return notificationSchemeManager.getScheme(EmailEventType.TEST_PRECONDITION_UPDATED_EVENT.getNotificationEvent())
                .map(scheme -> emailService.getRecipients(issue, scheme, true))
                .orElseGet(Collections::emptySet);
    }

    /**
     * Adds the attachment params and renders the precondition-updated template; only if it renders
     * is the email delivered to the recipients the caller already resolved.
     */
    private void sendPreconditionTemplateEmail(Issue issue, List<EmailAttachment> attachments, Map<String, Object> params, Set<String> recipients) {
        params.putAll(emailService.getAttachmentParams(attachments));
        final Optional<String> templateContent = emailService.getTemplate(EmailEventType.TEST_PRECONDITION_UPDATED_EVENT, params);
        if (!templateContent.isPresent()) {
            LOG.error("Error getting email template {}", EmailEventType.TEST_PRECONDITION_UPDATED_EVENT.getTemplateName());
            return;
        }

        sendEmailToRecipients(issue, templateContent.get(), attachments, recipients);
    }

    private void sendEmailToRecipients(Issue issue, String templateContent, List<EmailAttachment> attachments, Set<String> recipients) {

        String emailSubjectParm = buildSubject(issue);

        emailService.deliver(recipients, emailSubjectParm, templateContent, attachments, "text/html");
    }

    /**
     * Positions are sent as decimal strings through the single-value path, so a move from 2 to 5
     * shows before "2" and after "5". There, recipients come from a fresh scheme lookup, not from
     * getRecipients.
     */
    @Override
    public void sendStepMoveEmail(Issue issue, int oldPosition, int newPosition) {
        String changeName = i18nHelper.getText("raven.email.body.step.move");
        sendPreconditionEmail(EmailEventType.TEST_PRECONDITION_UPDATED_EVENT, changeName, Integer.toString(oldPosition), Integer.toString(newPosition), issue);
    }

    /**
     * Produces one pair per index up to the size of the longer list, and CollectionUtils.size
     * counts a null list as 0. With 2 old steps and 3 new ones, indexes 0, 1 and 2 are produced.
     */
    private List<Pair<String, String>> pairSteps(List<String> before, List<String> after) {
        return IntStream.range(0, Math.max(CollectionUtils.size(before), CollectionUtils.size(after)))
                .mapToObj(index -> pairStep(index, before, after))
                .collect(Collectors.toList());
    }

    /**
     * Reads the index from each list through RavenCollectionUtils.getOrDefault with "" as the
     * fallback, keeping the old step on the left and the new one on the right.
     */
    private Pair<String, String> pairStep(int index, List<String> before, List<String> after) {
        return Pair.of(RavenCollectionUtils.getOrDefault(index, before, ""), RavenCollectionUtils.getOrDefault(index, after, ""));
    }

    /**
     * Keys are step names kept in stream order by the LinkedHashMap, and when two steps share a
     * name the first pair is kept. Example: A(1→2), A(3→4), B(x→y) gives {A=(1,2), B=(x,y)}.
     */
    private Map<String, Pair<String, String>> toChangeMap(List<StepChange> steps) {
        return steps.stream()
                .collect(Collectors.toMap(StepChange::getName,
                        step -> Pair.of(step.getBefore(), step.getAfter()),
                        (pair1, pair2) -> pair1, LinkedHashMap::new));
    }

    /**
     * Table email for the given event. The three change lists are HTML-escaped pair by pair, with
     * null pairs dropped, while changeName only has null turned into an empty string. Unlike the
     * step methods, recipients are resolved after rendering, and only when the event has a scheme.
     */
    @Override
    public void sendDataChangeEmail(EmailEventType emailEventType, String changeName, List<Pair<String, String>> preconditionChanges, List<Pair<String, String>> dataChanges, List<Pair<String, String>> resultChanges, Issue issue) {
        LOG.debug("Manual test Step update email will be send");

        List<EmailAttachment> attachments = emailService.getAttachments(Collections.singletonList(AttachmentType.DETAILS_VIEW_ICON));

        Map<String, Object> params = emailService.getBaseParams(issue.getProjectObject(), emailEventType);
        params.put("test", issue);
        params.put("isTable", true);
        params.put("changeName", StringUtils.defaultString(changeName));
        params.put("stepChanges", escapePairs(preconditionChanges));
        params.put("dataChanges", escapePairs(dataChanges));
        params.put("resultChanges", escapePairs(resultChanges));
        params.putAll(emailService.getAttachmentParams(attachments));

        Optional<String> template = emailService.getTemplate(emailEventType, params);
        if (!template.isPresent()) {
            LOG.error("Error getting email template {}", emailEventType.getTemplateName());
            return;
        }

        String emailSubject = buildSubject(issue);

        notificationSchemeManager.getScheme(emailEventType.getNotificationEvent()).ifPresent(scheme -> {
            Set<String> recipients = emailService.getRecipients(issue, scheme, true);
            emailService.deliver(recipients, emailSubject, template.get(), attachments, "text/html");
        });
    }

    /**
     * Acts only when all three conditions hold: the values differ when case is ignored, the issue
     * is present, and the change name is not blank. equalsIgnoreCase treats two nulls as equal, so
     * null to null, or "Draft" to "draft", does nothing. The IssueEvent carries the logged-in user
     * and no change parameters, and it is published only if a scheme exists; sendPreconditionEmail
     * is called in either case and does its own scheme check.
     */
    @Override
    public void onPreconditionUpdated(@Nullable String changeName, @Nullable String beforeValue, @Nullable String afterValue, @Nullable Issue issue) {

        if (!StringUtils.equalsIgnoreCase(beforeValue, afterValue) && (issue != null) && StringUtils.isNotBlank(changeName)) {

            LOG.debug("Test and/or Pre-Condition updated event will be published");

            notificationSchemeManager.getScheme(NotificationEvent.TEST_PRECONDITION_UPDATED_EVENT)
                    .ifPresent((scheme) -> {
                        IssueEvent event = new IssueEvent(issue, Collections.emptyMap(), UserUtil.getLoggedInUser(), scheme, false);
                        eventPublisher.publish(event);
                    });
            sendPreconditionEmail(EmailEventType.TEST_PRECONDITION_UPDATED_EVENT, changeName, beforeValue, afterValue, issue);
        }
    }

    /**
     * Same guards and order of steps as onPreconditionUpdated, but the event and the email's base
     * params use the given user instead of the logged-in one.
     */
    @Override
    public void onPreconditionUpdatedBy(ApplicationUser user, String changeName, String beforeValue, String afterValue, Issue issue) {
        if (!StringUtils.equalsIgnoreCase(beforeValue, afterValue) && (issue != null) && StringUtils.isNotBlank(changeName)) {

            LOG.debug("Test and/or Pre-Condition updated event will be published");

            notificationSchemeManager.getScheme(NotificationEvent.TEST_PRECONDITION_UPDATED_EVENT)
                    .ifPresent((scheme) -> {
                        IssueEvent event = new IssueEvent(issue, Collections.emptyMap(), user, scheme, false);
                        eventPublisher.publish(event);
                    });
            sendPreconditionEmailAs(EmailEventType.TEST_PRECONDITION_UPDATED_EVENT, changeName, beforeValue, afterValue, issue, user);
        }
    }

    /**
     * The subject comes from the raven.email.body.test.subject message, filled with the issue
     * type's translated and capitalized name, then the key and the summary. StringUtils.capitalize
     * changes only the first character, so "test" becomes "Test"; when the issue has no type, the
     * first argument is an empty string.
     */
    @NotNull
    private String buildSubject(@NotNull Issue issue) {
        String typeName = Optional.ofNullable(issue.getIssueType())
                .map(it -> it.getNameTranslation(i18nHelper))
                .map(StringUtils::capitalize)
                .orElse("");
        return i18nHelper.getText("raven.email.body.test.subject", typeName, issue.getKey(), issue.getSummary());
    }

    /**
     * Null becomes an empty string before HTML4 escaping, so "a<b" is returned as "a&lt;b".
     */
    @NotNull
    private String escapeHtml(@Nullable String text) {
        return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(text));
    }

    /**
     * Returns an empty list for null or empty input. Otherwise it drops null pairs, escapes both
     * sides of each remaining pair and keeps the original order.
     */
    @NotNull
    private List<Pair<String, String>> escapePairs(@Nullable List<Pair<String, String>> dataChanges) {
        if(CollectionUtils.isEmpty(dataChanges)) {
            return Collections.emptyList();
        }
        return dataChanges.stream()
                .filter(Objects::nonNull)
                .map(pair -> Pair.of(escapeHtml(pair.getLeft()), escapeHtml(pair.getRight())))
                .collect(Collectors.toList());
    }

}
