package com.soldara.raven.email.impl;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.soldara.raven.email.AttachmentType;
import com.soldara.raven.email.EmailEventType;
import com.soldara.raven.email.RavenEmailService;
import com.soldara.raven.email.model.EmailAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering goes through the TemplateRenderer, recipients come from the project's notification
 * scheme, and delivery goes through the MailQueue.
 */
public class RavenEmailServiceImpl implements RavenEmailService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenEmailServiceImpl.class);

    private static final String TEMPLATE_PATH = "templates/email/";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_IMAGE_TYPE = "image/png";

    // Notification scheme entry types of the host, by the name it stores them under
    private static final String CURRENT_ASSIGNEE = "Current_Assignee";
    private static final String REPORTER = "Reporter";
    private static final String CURRENT_USER = "Current_User";
    private static final String PROJECT_LEAD = "Project_Lead";
    private static final String SINGLE_USER = "Single_User";
    private static final String SINGLE_EMAIL_ADDRESS = "Single_Email_Address";

    private final NotificationSchemeManager notificationSchemeManager;
    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;
    private final I18nHelper.BeanFactory i18nBeanFactory;
    private final ApplicationProperties applicationProperties;
    private final JiraBaseUrls jiraBaseUrls;
    private final TemplateRenderer templateRenderer;
    private final MailQueue mailQueue;

    public RavenEmailServiceImpl(NotificationSchemeManager notificationSchemeManager, UserManager userManager,
                                 JiraAuthenticationContext authenticationContext, I18nHelper.BeanFactory i18nBeanFactory,
                                 ApplicationProperties applicationProperties, JiraBaseUrls jiraBaseUrls,
                                 TemplateRenderer templateRenderer, MailQueue mailQueue) {
        this.notificationSchemeManager = notificationSchemeManager;
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
        this.i18nBeanFactory = i18nBeanFactory;
        this.applicationProperties = applicationProperties;
        this.jiraBaseUrls = jiraBaseUrls;
        this.templateRenderer = templateRenderer;
        this.mailQueue = mailQueue;
    }

    @Override
    public Map<String, Object> getBaseParams(Project project, EmailEventType emailEventType) {
        return getBaseParams(project, emailEventType, authenticationContext.getLoggedInUser());
    }

    /**
     * The base url, the project, the user the email is sent as, the i18n helper in that user's language and the
     * title of the event. The map is new and may be added to.
     */
    @Override
    public Map<String, Object> getBaseParams(Project project, EmailEventType emailEventType, ApplicationUser user) {
        // Without a user, the host's default locale is used, then the JVM default.
        I18nHelper i18n = user != null ? i18nBeanFactory.getInstance(user) : i18nBeanFactory.getInstance(defaultLocale());

        Map<String, Object> params = new HashMap<>();
        // A trailing "/" is removed, so templates joining baseurl with a path that starts with "/"
        // get one slash. A null base url becomes "".
        params.put("baseurl", StringUtils.removeEnd(StringUtils.defaultString(jiraBaseUrls.baseUrl()), "/"));
        params.put("project", project);
        params.put("remoteUser", user);
        params.put("i18n", i18n);
        params.put("emailEventType", emailEventType);
        params.put("eventName", i18n.getText(emailEventType.getNotificationEvent().getI18nKey()));
        return params;
    }

    @Override
    public List<EmailAttachment> getAttachments(List<AttachmentType> attachmentTypes) {
        if (attachmentTypes == null) {
            return new ArrayList<>();
        }
        List<EmailAttachment> attachments = new ArrayList<>();
        // LinkedHashSet drops repeated types, keeping first-seen order, so each content id appears
        // once in the email.
        for (AttachmentType type : new LinkedHashSet<>(attachmentTypes)) {
            attachments.add(new EmailAttachment(type.getContentId(), type.getResourcePath(), contentTypeOf(type.getResourcePath())));
        }
        return attachments;
    }

    /**
     * Each image's content id mapped to its "cid:" reference, for the img tags of the templates.
     */
    @Override
    public Map<String, Object> getAttachmentParams(List<EmailAttachment> attachments) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (attachments != null) {
            for (EmailAttachment attachment : attachments) {
                // For example, "testIcon" maps to "cid:testIcon". If two attachments share a
                // content id, the last one wins.
                params.put(attachment.getContentId(), "cid:" + attachment.getContentId());
            }
        }
        return params;
    }

    @Override
    public Optional<String> getTemplate(EmailEventType emailEventType, Map<String, Object> params) {
        // For example, "templates/email/test-run-assigned.vm".
        String templateName = TEMPLATE_PATH + emailEventType.getTemplateName();
        StringWriter writer = new StringWriter();
        try {
            templateRenderer.render(templateName, params, writer);
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot render the email template {}", templateName, e);
            return Optional.empty();
        }
        String body = writer.toString();
        // Whitespace-only output also counts as no body.
        return StringUtils.isBlank(body) ? Optional.empty() : Optional.of(body);
    }

    /**
     * The addresses of the active users (and the plain addresses) that the entries of the project's notification
     * scheme for the event name. The current assignee entry counts only when includeAssignee is set. The set is
     * new and may be added to.
     */
    @Override
    public Set<String> getRecipients(Issue issue, Long eventTypeId, boolean includeAssignee) {
        Set<String> recipients = new LinkedHashSet<>();
        // The LinkedHashSet makes an address named by several entries receive one email, in scheme
        // order.
        for (GenericValue entity : getSchemeEntities(issue, eventTypeId)) {
            String type = entity.getString("type");
            String parameter = entity.getString("parameter");
            // Plain address entries skip the user lookup and the active check; they are only
            // trimmed.
            if (SINGLE_EMAIL_ADDRESS.equals(type)) {
                if (StringUtils.isNotBlank(parameter)) {
                    recipients.add(parameter.trim());
                }
                continue;
            }
            ApplicationUser user = findUser(type, parameter, issue, includeAssignee);
            // Inactive users and users without an address are dropped.
            if (user != null && user.isActive() && StringUtils.isNotBlank(user.getEmailAddress())) {
                recipients.add(user.getEmailAddress());
            }
        }
        return recipients;
    }

    @Override
    public boolean isIssueInScheme(Issue issue, Long eventTypeId) {
        return !getSchemeEntities(issue, eventTypeId).isEmpty();
    }

    /**
     * Queues one email per recipient. The images whose resource is found go inline with the body, each under its
     * content id.
     */
    @Override
    public void deliver(Set<String> recipients, String subject, String body, List<EmailAttachment> attachments, String mimeType) {
        if (recipients == null || recipients.isEmpty()) {
            LOG.debug("No recipients for email '{}'", subject);
            return;
        }
        Map<EmailAttachment, byte[]> images = loadImages(attachments);
        // The host's encoding when set, otherwise UTF-8.
        String encoding = StringUtils.defaultIfBlank(applicationProperties.getEncoding(), DEFAULT_ENCODING);
        // Each email has a single recipient, so no recipient sees the others' addresses.
        for (String recipient : recipients) {
            if (StringUtils.isBlank(recipient)) {
                continue;
            }
            Email email = new Email(recipient.trim())
                    .setSubject(subject)
                    .setBody(body)
                    .setMimeType(mimeType)
                    .setEncoding(encoding);
            // The images are read once before the loop, but the multipart is built anew for each
            // email. If building fails, the email still goes with its body only.
            if (!images.isEmpty()) {
                try {
                    email.setMultipart(toMultipart(images));
                } catch (MessagingException e) {
                    LOG.warn("Email '{}' to {} goes without its images: {}", subject, recipient, e.getMessage());
                }
            }
            mailQueue.addItem(new SingleMailQueueItem(email));
        }
    }

    private List<GenericValue> getSchemeEntities(Issue issue, Long eventTypeId) {
        // A missing issue, event id or project gives no entries. No recipients result, and
        // isIssueInScheme returns false.
        if (issue == null || eventTypeId == null || issue.getProjectObject() == null) {
            return Collections.emptyList();
        }
        Scheme scheme = notificationSchemeManager.getSchemeFor(issue.getProjectObject());
        // getEntities takes the scheme as a GenericValue, so the Scheme is looked up again by its
        // id.
        GenericValue schemeValue = scheme == null ? null : notificationSchemeManager.getScheme(scheme.getId());
        if (schemeValue == null) {
            return Collections.emptyList();
        }
        try {
            List<GenericValue> entities = notificationSchemeManager.getEntities(schemeValue, eventTypeId);
            return entities == null ? Collections.emptyList() : entities;
        } catch (GenericEntityException e) {
            LOG.error("Cannot read the notification scheme of project {}", issue.getProjectObject().getKey(), e);
            return Collections.emptyList();
        }
    }

    private ApplicationUser findUser(String type, String parameter, Issue issue, boolean includeAssignee) {
        if (CURRENT_ASSIGNEE.equals(type)) {
            // Counts only when includeAssignee is set; the assignee may also be null.
            return includeAssignee ? issue.getAssignee() : null;
        } else if (REPORTER.equals(type)) {
            return issue.getReporter();
        } else if (CURRENT_USER.equals(type)) {
            // The user logged in when the recipients are computed; null when nobody is.
            return authenticationContext.getLoggedInUser();
        } else if (PROJECT_LEAD.equals(type)) {
            String lead = issue.getProjectObject().getLeadUserName();
            return StringUtils.isBlank(lead) ? null : userManager.getUserByName(lead);
        } else if (SINGLE_USER.equals(type)) {
            if (StringUtils.isBlank(parameter)) {
                return null;
            }
            // The parameter is tried as a user key first, then as a user name.
            ApplicationUser user = userManager.getUserByKey(parameter);
            return user != null ? user : userManager.getUserByName(parameter);
        }
        // Any other entry type yields no recipient.
        LOG.debug("Notification entries of type {} are not resolved to recipients", type);
        return null;
    }

    private Map<EmailAttachment, byte[]> loadImages(List<EmailAttachment> attachments) {
        Map<EmailAttachment, byte[]> images = new LinkedHashMap<>();
        if (attachments == null) {
            return images;
        }
        for (EmailAttachment attachment : attachments) {
            // Paths are relative to this class's class loader, e.g. "images/email/test.png". A
            // missing or unreadable image is skipped with a warning, and the email goes without
            // it.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(attachment.getResourcePath())) {
                if (in == null) {
                    LOG.warn("Email image {} not found", attachment.getResourcePath());
                    continue;
                }
                images.put(attachment, IOUtils.toByteArray(in));
            } catch (IOException e) {
                LOG.warn("Email image {} cannot be read: {}", attachment.getResourcePath(), e.getMessage());
            }
        }
        return images;
    }

    private Multipart toMultipart(Map<EmailAttachment, byte[]> images) throws MessagingException {
        // The "related" subtype lets the body reference the inline parts by Content-ID.
        MimeMultipart multipart = new MimeMultipart("related");
        for (Map.Entry<EmailAttachment, byte[]> image : images.entrySet()) {
            EmailAttachment attachment = image.getKey();
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(image.getValue(), attachment.getContentType())));
            // The Content-ID header needs angle brackets; the body refers to it without them, as
            // "cid:testIcon".
            part.setContentID("<" + attachment.getContentId() + ">");
            part.setDisposition(Part.INLINE);
            // "images/email/test.png" gives "test.png". The leading "/" makes a path without a
            // slash give itself.
            part.setFileName(StringUtils.substringAfterLast("/" + attachment.getResourcePath(), "/"));
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    private Locale defaultLocale() {
        Locale locale = applicationProperties.getDefaultLocale();
        return locale != null ? locale : Locale.getDefault();
    }

    private static String contentTypeOf(String resourcePath) {
        // The extension is lowercased, so ".PNG" gives "png". No extension gives "", and with it
        // the image/png default.
        String extension = StringUtils.lowerCase(StringUtils.substringAfterLast(resourcePath, "."));
        if ("gif".equals(extension)) {
            return "image/gif";
        } else if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            return "image/jpeg";
        } else if ("svg".equals(extension)) {
            return "image/svg+xml";
        }
        return DEFAULT_IMAGE_TYPE;
    }
}
