/*
 * Builds the JSON that a CSV import wizard page uses to map the import onto one project. It
 * produces two things: a preselected mapping taken from the session's import config, and a set of
 * project choices. The choices are the subclass's applicable existing projects plus at most one
 * suggested new project. getConfigBean reads the config from the importer controller's session
 * process bean, and both JSON getters depend on it. The helper is built in the constructor for the
 * logged-in user and supplies the existing project keys that filter the suggestion.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.plugins.importer.web.ImporterProjectMappingsPage;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.collect.Lists;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.web.components.ProjectModel;
import com.soldara.raven.csvimport.web.components.ProjectSelectionModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

// Project mapping page that offers a single project mapping
public abstract class XrayAbstractCsvProjectMappingPage extends ImporterProcessSupport {

    protected final ProjectManager projectManager;
    protected ImporterProjectMappingsPage.Helper helper;

    public XrayAbstractCsvProjectMappingPage(UsageTrackingService usageTrackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor, ProjectService projectService, ProjectManager projectManager) {

        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        helper = new ImporterProjectMappingsPage.Helper(projectService, getLoggedInApplicationUser());
        this.projectManager = projectManager;

    }

    /**
     * Yields at most one suggestion, from the config's external project. It is dropped when its
     * key is blank or already exists, so key "ABC" with existing keys {"ABC"} gives an empty set.
     * Without a config it returns an empty list rather than failing.
     */
    private Collection<ExternalProject> getSuggestedNewProjects() {
        Optional<CsvImportConfig> configBean = getConfigBean();
        if (!configBean.isPresent()) {
            return Collections.emptyList();
        }

        ArrayList<ExternalProject> externalProjects = Lists.newArrayList();
        configBean.get().toExternalProject().ifPresent(externalProjects::add);

        final Set<String> existingProjectKeys = helper.getExistingProjectKeys();
        return externalProjects.stream()
            .filter(p -> {
                        String key = p.getKey();
                        return StringUtils.isNotBlank(key) && !existingProjectKeys.contains(key);
                    })
            .collect(Collectors.toSet());
    }

    /**
     * Unlike the suggestion list, a missing config here throws instead of returning an empty
     * model. The mapping is always marked selected with id "CSV". When the config yields no
     * external project, key becomes "" and type null.
     */
    public String getProjectMappingModel() {
        ProjectSelectionModel model = new ProjectSelectionModel();
        Optional<CsvImportConfig> configBean = getConfigBean();
        if (configBean.isPresent()) {
            Optional<ExternalProject> projectOpt = configBean.get().toExternalProject();
            model.key = projectOpt.isPresent() ? projectOpt.get().getKey() : "";
            model.selected = true;
            model.type = projectOpt.isPresent() ? projectOpt.get().getType() : null;
            model.id = "CSV";
        } else {
            throw new RuntimeException("Could not load Xray ConfigBean");
        }
        try {
            return new ObjectMapper().writeValueAsString(model);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Combines existing projects, as chosen by the subclass, with the new-project suggestion.
     * Because suggestions exclude existing keys, the new entry never repeats an existing project's
     * key. Jackson serialization errors are rethrown unchecked.
     */
    public String getProjectSuggestionsModel() {
        Set<ProjectModel> projectsForSelection = getApplicableProjects().stream()
                .map(p -> new ProjectModel(p.getId(), p.getName(), p.getKey()))
                .collect(Collectors.toSet());
        projectsForSelection.addAll(getSuggestedNewProjects().stream()
                .map(ProjectModel.fromExternalProject())
                .collect(Collectors.toSet())
        );

        try {
            return new ObjectMapper().writeValueAsString(projectsForSelection);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides which existing projects appear as choices in getProjectSuggestionsModel.
     */
    protected abstract Collection<Project> getApplicableProjects();

    /**
     * Returns empty when there is no controller or no process bean in the session, and empty when
     * the bean holds no config. The cast requires the stored config to be a CsvImportConfig,
     * otherwise a ClassCastException is thrown.
     */
    Optional<CsvImportConfig> getConfigBean() {
        ImporterController importerController = getController();
        if (importerController == null) {
            return Optional.empty();
        }
        ImportProcessBean processBean = importerController.getImportProcessBeanFromSession();
        if (processBean == null) {
            return Optional.empty();
        }
        return Optional.ofNullable((CsvImportConfig) processBean.getConfigBean());
    }

}
