package com.soldara.raven.notification.impl;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.soldara.raven.notification.NotificationEvent;
import com.soldara.raven.notification.RavenNotificationSchemeManager;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenNotificationSchemeManagerImpl implements RavenNotificationSchemeManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenNotificationSchemeManagerImpl.class);

    /**
     * The test and pre-condition event is left out, so enabling or disabling never touches it.
     */
    private static final List<NotificationEvent> TEST_RUN_EVENTS = Arrays.asList(
            NotificationEvent.TEST_RUN_ASSIGNED_EVENT,
            NotificationEvent.TEST_RUN_FINAL_STATUS_EVENT,
            NotificationEvent.PRECEDENT_TEST_RUN_FINAL_STATUS_EVENT);

    /**
     * The host notification type that sends to the issue's current assignee.
     */
    private static final String CURRENT_ASSIGNEE = "Current_Assignee";

    private final EventTypeManager eventTypeManager;
    private final NotificationSchemeManager notificationSchemeManager;

    public RavenNotificationSchemeManagerImpl(EventTypeManager eventTypeManager,
                                              NotificationSchemeManager notificationSchemeManager) {
        this.eventTypeManager = eventTypeManager;
        this.notificationSchemeManager = notificationSchemeManager;
    }

    @Override
    public void createNotificationSchemes() {
        for (NotificationEvent event : NotificationEvent.values()) {
            // Event types are matched by name, so calling this again adds nothing that is already
            // there.
            if (!findEventType(event).isPresent()) {
                LOG.info("Adding event type '{}'", event.getEventName());
                // The name doubles as the description; the template is the generic event's.
                eventTypeManager.addEventType(new EventType(event.getEventName(), event.getEventName(),
                        EventType.ISSUE_GENERICEVENT_ID));
            }
        }
    }

    @Override
    public Optional<Long> getScheme(NotificationEvent notificationEvent) {
        return getEventId(notificationEvent);
    }

    @Override
    public Optional<Long> getEventId(NotificationEvent notificationEvent) {
        return findEventType(notificationEvent).map(EventType::getId);
    }

    @Override
    public boolean isNotificationEnabled(NotificationEvent notificationEvent, Project project) {
        Optional<Long> eventId = getEventId(notificationEvent);
        GenericValue scheme = findProjectScheme(project);
        // An event type not yet created, or a project without a scheme, reads as off.
        if (!eventId.isPresent() || scheme == null) {
            return false;
        }
        try {
            // Any entity for the event, of any notification type, counts as enabled.
            return !notificationSchemeManager.getEntities(scheme, eventId.get()).isEmpty();
        } catch (GenericEntityException e) {
            LOG.error("Error reading the notification scheme of project {}", project.getKey(), e);
            return false;
        }
    }

    @Override
    public void enableTestRunNotifications(Project project) {
        GenericValue scheme = findProjectScheme(project);
        if (scheme == null) {
            LOG.warn("Project {} has no notification scheme; test run notifications stay off", project.getKey());
            return;
        }
        for (NotificationEvent event : TEST_RUN_EVENTS) {
            Optional<Long> eventId = getEventId(event);
            // Skipped when anyone is already notified, so repeated calls add no duplicate assignee
            // entity.
            if (eventId.isPresent() && !isNotificationEnabled(event, project)) {
                try {
                    notificationSchemeManager.createSchemeEntity(scheme, new SchemeEntity(CURRENT_ASSIGNEE, null, eventId.get()));
                } catch (GenericEntityException e) {
                    // A failure on one event is logged, and the loop goes on with the others.
                    LOG.error("Error enabling '{}' for project {}", event.getEventName(), project.getKey(), e);
                }
            }
        }
    }

    @Override
    public void disableTestRunNotifications(Project project) {
        GenericValue scheme = findProjectScheme(project);
        if (scheme == null) {
            // Without a scheme there is nothing to remove, so this returns without logging.
            return;
        }
        for (NotificationEvent event : TEST_RUN_EVENTS) {
            Optional<Long> eventId = getEventId(event);
            if (eventId.isPresent()) {
                try {
                    // Removes every notification for the event, not only the assignee entity that
                    // enable adds.
                    notificationSchemeManager.removeEntities(scheme, eventId.get());
                } catch (RemoveException e) {
                    LOG.error("Error disabling '{}' for project {}", event.getEventName(), project.getKey(), e);
                }
            }
        }
    }

    private Optional<EventType> findEventType(NotificationEvent event) {
        // The first match by name wins; other event types with the same name are ignored.
        return eventTypeManager.getEventTypes().stream()
                .filter(eventType -> event.getEventName().equals(eventType.getName()))
                .findFirst();
    }

    private GenericValue findProjectScheme(Project project) {
        Scheme scheme = notificationSchemeManager.getSchemeFor(project);
        // The entity calls take the scheme's GenericValue; null when the project has no scheme.
        return scheme == null ? null : notificationSchemeManager.getScheme(scheme.getId());
    }
}
