/*
 * Holds the settings of one HPQC test-repository import: the client built during setup, a label,
 * whether to import the test repository (on by default), an optional root folder id and a folder
 * string. It exposes exactly one external project name, "project", and ties it to a Jira project
 * key through the inherited projectKeyMapping. setPickedProject writes that key, and getProject
 * and getPickedProject read it back. Custom fields and link names are empty, so the importer
 * framework has nothing of either kind to map.
 */
package com.soldara.raven.hpqcimport;

import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomField;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.imports.config.ValueMappingHelper;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Lists;
import com.soldara.raven.hpqcimport.connector.HPQCClient;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class HPQCConfigBean extends AbstractConfigBean2 {

    private HPQCClient hpqcClient;
    private String label;
    /**
     * Starts as true, so the test repository is imported unless a caller switches it off.
     */
    private boolean importTestRepository = true;
    private Integer rootFolderId;
    private String hpqcFolder;

    // constructors
    protected HPQCConfigBean() {
        super();
    }

    @Override
    public List<String> getExternalProjectNames() {
        // "project" is also the key that getProject and setPickedProject use in projectKeyMapping,
        // so all three must change together.
        return Lists.newArrayList("project");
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

    // getters & setters
    public void setHpqcClient(HPQCClient hpqcClient) {
        this.hpqcClient = hpqcClient;
    }

    public HPQCClient getHpqcClient() {
        return hpqcClient;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isImportTestRepository() {
        return importTestRepository;
    }

    public void setImportTestRepository(boolean importTestRepository) {
        this.importTestRepository = importTestRepository;
    }

    /**
     * Null until setRootFolderId is called with a value, so callers must handle a missing root
     * folder.
     */
    @Nullable
    public Integer getRootFolderId() {
        return rootFolderId;
    }

    public void setRootFolderId(Integer rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public String getHpqcFolder() {
        return hpqcFolder;
    }

    public void setHpqcFolder(String hpqcFolder) {
        this.hpqcFolder = hpqcFolder;
    }

    public Optional<Project> getProject() {
        // Resolves the key stored under "project" through the project manager and gives an empty
        // Optional when no project is returned for it.
        return Optional.ofNullable(getProjectManager().getProjectByCurrentKey(this.projectKeyMapping.get("project")));
    }

    public Optional<ExternalProject> getPickedProject() {

        Optional<Project> project = getProject();
        if (project.isPresent()) {
            // Built from the Jira project's name and key, so the result describes the mapped Jira
            // project and is rebuilt on every call.
            ExternalProject externalProject = new ExternalProject(project.get().getName(), project.get().getKey());
            return Optional.of(externalProject);
        } else {
            return Optional.empty();
        }
    }
    private ExternalProject pickedProject;
    public void setPickedProject(String key, String name, String url, String description) {
        this.pickedProject = new ExternalProject(name, key, url, description);

        // Storing the key under "project" is what lets a later getProject find this project.
        this.projectKeyMapping.put("project", key);
    }
}
