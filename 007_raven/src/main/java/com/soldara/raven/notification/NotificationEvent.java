package com.soldara.raven.notification;

/**
 * The host event types Xray adds for its notifications, by name and the i18n key of their title.
 */
public enum NotificationEvent {
    /**
     * The host event type is found again by this event name, so changing a name makes
     * createNotificationSchemes add a new event type.
     */
    TEST_PRECONDITION_UPDATED_EVENT("Test or Pre-Condition Updated", "raven.notification.event.test-precondition-updated"),
    TEST_RUN_ASSIGNED_EVENT("Test Run Assigned", "raven.notification.event.test-run-assigned"),
    TEST_RUN_FINAL_STATUS_EVENT("Test Run Final Status", "raven.notification.event.test-run-final-status"),
    PRECEDENT_TEST_RUN_FINAL_STATUS_EVENT("Precedent Test Run Final Status", "raven.notification.event.precedent-test-run-final-status");

    private final String eventName;
    private final String i18nKey;

    NotificationEvent(String eventName, String i18nKey) {
        this.eventName = eventName;
        this.i18nKey = i18nKey;
    }

    public String getEventName() {
        return eventName;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
