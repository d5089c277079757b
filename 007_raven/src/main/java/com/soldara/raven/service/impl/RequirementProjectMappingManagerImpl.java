package com.soldara.raven.service.impl;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.util.RavenProperties;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the ids of the projects with requirement coverage as a JSON list in the plug-in's
 * properties, under the key the project import reads them from.
 */
public class RequirementProjectMappingManagerImpl implements RequirementProjectMappingManager {

    private static final Logger LOG = LoggerFactory.getLogger(RequirementProjectMappingManagerImpl.class);

    private static final String PROJECTS_PROPERTY_KEY = "requirement-coverage.projects";
    private static final Gson GSON = new Gson();
    /**
     * Ids are stored as a JSON list of strings, read back into this list type.
     */
    private static final Type ID_LIST_TYPE = new TypeToken<List<String>>(){}.getType();

    private final ProjectManager projectManager;
    private final RavenConfiguration configuration;

    public RequirementProjectMappingManagerImpl(final ProjectManager projectManager, final RavenConfiguration configuration) {
        this.projectManager = projectManager;
        this.configuration = configuration;
    }

    /**
     * The mapped projects that still exist, in a new list the caller may change.
     */
    @Override
    public List<Project> getMappedProjects() {
        return readProjectIds().stream()
                .map(projectManager::getProjectObj)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public boolean isMappedProject(final Project project) {
        // Every call reads and parses the stored property again.
        return project != null && project.getId() != null && readProjectIds().contains(project.getId());
    }

    @Override
    public boolean isMappedProjectKey(final String project) {
        return StringUtils.isNotBlank(project) && isMappedProject(projectManager.getProjectObjByKey(project));
    }

    /**
     * Keys of no existing project are skipped.
     */
    @Override
    public void addProjectKeys(final List<String> projects) {
        addProjects(projects.stream()
                .map(projectManager::getProjectObjByKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * Projects already mapped stay mapped once.
     */
    @Override
    public void addProjects(final List<Project> projects) {
        // The stored set is read, extended and written back whole. The LinkedHashSet keeps the
        // stored order and drops an id that is already there.
        final Set<Long> projectIds = readProjectIds();
        projects.stream()
                .filter(Objects::nonNull)
                .map(Project::getId)
                .filter(Objects::nonNull)
                .forEach(projectIds::add);
        writeProjectIds(projectIds);
    }

    @Override
    public void removeProjectKeys(final List<String> projects) {
        // Keys of no existing project are skipped. The set is written back, and the configuration
        // marked changed, even when no key matched.
        final Set<Long> projectIds = readProjectIds();
        projects.stream()
                .map(projectManager::getProjectObjByKey)
                .filter(Objects::nonNull)
                .map(Project::getId)
                .forEach(projectIds::remove);
        writeProjectIds(projectIds);
    }

    /**
     * Text that is not a JSON list of ids leaves the mapping as it is.
     */
    @Override
    public boolean saveRequirementProjectIds(final String projectIdsJson) {
        final Set<Long> projectIds;
        try {
            projectIds = parseProjectIds(projectIdsJson);
        } catch (JsonParseException e) {
            LOG.error("Requirement project ids are not a valid JSON list: {}", projectIdsJson, e);
            return false;
        }
        // This is set equality, so ["3","1"] against a stored ["1","3"], or with an id repeated,
        // counts as no change and nothing is written.
        if (projectIds.equals(readProjectIds())) {
            return false;
        }
        writeProjectIds(projectIds);
        return true;
    }

    /**
     * The stored ids, written as strings or as numbers; blank entries are skipped.
     */
    private Set<Long> readProjectIds() {
        // With no stored property the value is null, which parses to an empty set.
        final String value = RavenProperties.exists(PROJECTS_PROPERTY_KEY) ? RavenProperties.getText(PROJECTS_PROPERTY_KEY) : null;
        return parseProjectIds(value);
    }

    private Set<Long> parseProjectIds(final String value) {
        if (StringUtils.isBlank(value)) {
            return new LinkedHashSet<>();
        }
        // Malformed text throws JsonParseException, which saveRequirementProjectIds catches. The
        // JSON literal null gives a null list, read as empty.
        final List<String> ids = GSON.fromJson(value, ID_LIST_TYPE);
        final Set<Long> projectIds = new LinkedHashSet<>();
        for (String id : ids != null ? ids : Collections.<String>emptyList()) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            try {
                // Surrounding spaces are allowed, so " 12 " gives 12. Text that is not a number,
                // or is beyond the long range, is logged and skipped.
                projectIds.add(Long.valueOf(id.trim()));
            } catch (NumberFormatException e) {
                LOG.warn("Skipping invalid requirement project id '{}'", id);
            }
        }
        return projectIds;
    }

    private void writeProjectIds(final Set<Long> projectIds) {
        // Ids are written as strings, so {10000, 10001} is stored as ["10000","10001"].
        final List<String> ids = projectIds.stream().map(String::valueOf).collect(Collectors.toList());
        RavenProperties.setText(PROJECTS_PROPERTY_KEY, GSON.toJson(ids));
        // the configuration reads the same setting: its next read sees the change
        configuration.markChanged();
        LOG.debug("Requirement projects saved: {}", ids);
    }
}
