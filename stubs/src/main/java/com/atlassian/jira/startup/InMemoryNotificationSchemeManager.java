// Stand-in for the Jira host: in-memory notification schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import org.ofbiz.core.entity.GenericValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds the notification schemes of the projects (none until the host gives a project one) and the entries
 * added to a scheme, each for an event type.
 */
public class InMemoryNotificationSchemeManager implements NotificationSchemeManager {

    private final Map<Long, Scheme> projectSchemes = new ConcurrentHashMap<>();
    private final Map<Long, GenericValue> schemes = new ConcurrentHashMap<>();
    private final List<GenericValue> entities = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    @Override
    public Scheme getSchemeFor(Project project) {
        return projectSchemes.get(project.getId());
    }

    @Override
    public GenericValue getScheme(Long id) {
        return id == null ? null : schemes.get(id);
    }

    @Override
    public List<GenericValue> getEntities(GenericValue scheme, Long eventTypeId) {
        return entities.stream().filter(entity -> matches(entity, scheme, eventTypeId)).collect(Collectors.toList());
    }

    @Override
    public GenericValue createSchemeEntity(GenericValue scheme, SchemeEntity schemeEntity) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", nextId.getAndIncrement());
        fields.put("scheme", scheme.getLong("id"));
        fields.put("type", schemeEntity.getType());
        fields.put("parameter", schemeEntity.getParameter());
        fields.put("eventTypeId", schemeEntity.getEntityTypeId());
        GenericValue entity = new GenericValue("Notification", fields);
        entities.add(entity);
        return entity;
    }

    @Override
    public void removeEntities(GenericValue scheme, Long eventTypeId) {
        entities.removeIf(entity -> matches(entity, scheme, eventTypeId));
    }

    /**
     * Gives the project a notification scheme of its own, as the host gives a new project its default scheme.
     */
    public Scheme addSchemeTo(Project project) {
        long id = nextId.getAndIncrement();
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("name", "Default Notification Scheme");
        schemes.put(id, new GenericValue("NotificationScheme", fields));
        Scheme scheme = new Scheme(id, "NotificationScheme", "Default Notification Scheme", Collections.emptyList());
        projectSchemes.put(project.getId(), scheme);
        return scheme;
    }

    private static boolean matches(GenericValue entity, GenericValue scheme, Long eventTypeId) {
        return Objects.equals(entity.getLong("scheme"), scheme.getLong("id"))
                && Objects.equals(String.valueOf(entity.get("eventTypeId")), String.valueOf(eventTypeId));
    }
}
