package com.soldara.raven.email;

import com.soldara.raven.notification.NotificationEvent;

/**
 * The emails Xray sends: the notification event that decides the recipients, and the template of
 * the body.
 */
public enum EmailEventType {
    /**
     * The template name is resolved under "templates/email/", and the event's i18n key gives the
     * "eventName" parameter. Both must exist for each constant.
     */
    TEST_PRECONDITION_UPDATED_EVENT(NotificationEvent.TEST_PRECONDITION_UPDATED_EVENT, "test-precondition-updated.vm"),
    TEST_RUN_ASSIGNEE(NotificationEvent.TEST_RUN_ASSIGNED_EVENT, "test-run-assigned.vm"),
    TEST_RUN_FINAL_STATUS(NotificationEvent.TEST_RUN_FINAL_STATUS_EVENT, "test-run-final-status.vm"),
    PRECEDENT_TEST_RUN_FINAL_STATUS(NotificationEvent.PRECEDENT_TEST_RUN_FINAL_STATUS_EVENT, "precedent-test-run-final-status.vm");

    private final NotificationEvent notificationEvent;
    private final String templateName;

    EmailEventType(NotificationEvent notificationEvent, String templateName) {
        this.notificationEvent = notificationEvent;
        this.templateName = templateName;
    }

    public NotificationEvent getNotificationEvent() {
        return notificationEvent;
    }

    public String getTemplateName() {
        return templateName;
    }
}
