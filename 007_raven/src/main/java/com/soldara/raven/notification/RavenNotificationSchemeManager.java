package com.soldara.raven.notification;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Keeps Xray's notification event types in the host and whether a project's notification scheme
 * sends them.
 */
@RavenComponent
public interface RavenNotificationSchemeManager {

    /**
     * Adds the Xray event types to the host when they are missing.
     */
    void createNotificationSchemes();

    /**
     * The id of the host event type of the notification; empty when it is not set up.
     */
    Optional<Long> getScheme(NotificationEvent notificationEvent);

    /**
     * Does the same lookup as getScheme: both return the host event type's id.
     */
    Optional<Long> getEventId(NotificationEvent notificationEvent);

    /**
     * Whether the project's notification scheme notifies anybody of the event.
     */
    boolean isNotificationEnabled(NotificationEvent notificationEvent, Project project);

    /**
     * Covers the test run events only; the test and pre-condition event is left alone.
     */
    void enableTestRunNotifications(Project project);

    void disableTestRunNotifications(Project project);
}
