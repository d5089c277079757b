package com.soldara.raven.email;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.email.model.EmailAttachment;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds and sends Xray's HTML emails: template parameters, inline images, recipients from the
 * project's notification scheme, and delivery through the host's mail queue.
 */
@RavenComponent
public interface RavenEmailService {

    /**
     * Parameters every template uses, for the project and the current user.
     */
    Map<String, Object> getBaseParams(Project project, EmailEventType emailEventType);

    /**
     * The user may be null; the text is then in the default locale.
     */
    Map<String, Object> getBaseParams(Project project, EmailEventType emailEventType, ApplicationUser user);

    /**
     * Repeated types are dropped, keeping first-seen order; null gives an empty list.
     */
    List<EmailAttachment> getAttachments(List<AttachmentType> attachmentTypes);

    /**
     * The template parameters naming each inline image by its content id.
     */
    Map<String, Object> getAttachmentParams(List<EmailAttachment> attachments);

    /**
     * The rendered body; empty when the template cannot be rendered.
     */
    Optional<String> getTemplate(EmailEventType emailEventType, Map<String, Object> params);

    /**
     * Email addresses the project's notification scheme names for the event on the issue.
     */
    Set<String> getRecipients(Issue issue, Long eventTypeId, boolean includeAssignee);

    /**
     * True when the scheme has any entry for the event, even if none resolves to an address.
     */
    boolean isIssueInScheme(Issue issue, Long eventTypeId);

    /**
     * Nothing is queued for null or empty recipients; blank ones are skipped.
     */
    void deliver(Set<String> recipients, String subject, String body, List<EmailAttachment> attachments, String mimeType);
}
