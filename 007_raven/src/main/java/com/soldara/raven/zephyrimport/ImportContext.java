package com.soldara.raven.zephyrimport;

import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingHelper;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Config holder for one Zephyr import run: the project and the chosen options. The single
 * project is keyed as "project" in projectKeyMapping.
 */
public class ImportContext extends AbstractConfigBean2 implements ZephyrProjectSource, UnarchivedLinks {

    /**
     * The one external project name and the key under which its project key is recorded.
     */
    private static final String PROJECT = "project";

    /**
     * Null until setProjectDetails names a project that exists.
     */
    private ExternalProject externalProject;
    private boolean mapReqLinks;
    private boolean importCycles;
    private boolean importAdHocCycles;
    // Zephyr status id to Raven status id, filled by the controller that makes the context; a
    // status with no entry is imported as TODO.
    private final Map<Long, Long> scheduleStatuses = new ConcurrentHashMap<>();
    /**
     * Concurrent maps: they may be filled and read from different threads, and a null key or value
     * put in them throws.
     */
    private final Map<Long, Long> stepStatuses = new ConcurrentHashMap<>();

    @Override
    public List<String> getExternalProjectNames() {
        // A new list on each call with the one name.
        return Lists.newArrayList(PROJECT);
    }

    @Override
    public List<ExternalCustomField> getCustomFields() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getLinkNamesFromDb() {
        return Collections.emptyList();
    }

    @Override
    public ValueMappingHelper initializeValueMappingHelper() {
        return null;
    }

    @Override
    public ExternalProject getExternalProject() {
        return externalProject;
    }

    /**
     * The same project as getExternalProject.
     */
    public ExternalProject getProject() {
        return externalProject;
    }

    /**
     * Also records the key under "project" in the project key mapping; a key that names no
     * project leaves no external project set.
     */
    public void setProjectDetails(String key, String name, String url, String description) {
        // A blank key is not looked up.
        this.externalProject = StringUtils.isBlank(key) || getProjectManager().getProjectObjByKey(key) == null
                ? null : new ExternalProject(name, key, url, description);
        this.projectKeyMapping.put(PROJECT, key);
    }

    public void setMapReqLinks(boolean mapReqLinks) {
        this.mapReqLinks = mapReqLinks;
    }

    /**
     * Reads the value set by setMapReqLinks.
     */
    public boolean isLinkDefects() {
        return mapReqLinks;
    }

    public void setImportCycles(boolean importCycles) {
        this.importCycles = importCycles;
    }

    /**
     * Reads the value set by setImportCycles.
     */
    public boolean isImportTestPlans() {
        return importCycles;
    }

    public void setImportAdHocCycles(boolean importAdHocCycles) {
        this.importAdHocCycles = importAdHocCycles;
    }

    public boolean isImportAdHocCycles() {
        return importAdHocCycles;
    }

    /**
     * The mapping of Zephyr execution statuses to Raven test run statuses of this import; the
     * map is live, so the import's set-up fills it.
     */
    @Override
    public Map<Long, Long> getScheduleStatuses() {
        return scheduleStatuses;
    }

    /**
     * The mapping of Zephyr step statuses to Raven step statuses of this import; the map is live,
     * so the import's set-up fills it.
     */
    @Override
    public Map<Long, Long> getStepStatuses() {
        return stepStatuses;
    }
}
