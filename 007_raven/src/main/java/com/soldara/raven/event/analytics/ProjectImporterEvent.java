package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;

import java.util.Map;

/**
 * Carries only a type; the map it produces does not depend on that type.
 */
public class ProjectImporterEvent extends AbstractEvent {

    private ProjectImporterEventType projectImporterEventType;

    /**
     * ProjectImporterEvent constructor
     *
     * @param projectImporterEventType
     */
    public ProjectImporterEvent(ProjectImporterEventType projectImporterEventType){
        this.projectImporterEventType = projectImporterEventType;
    }

    /**
     * Returns the type of the event
     *
     * @return the type of the event
     */
    public ProjectImporterEventType getProjectImporterEventType(){
        return projectImporterEventType;
    }

    /**
     * Convert the event into a map
     *
     * @return map containing the parameters of the event
     */
    public Map<String, Object> convertAnalyticsBeanToMap() {
        // Calls the static converter directly, so the per-constant supplier is never used here.
        return ProjectImporterEventType.convertBeanToMap();
    }
}
