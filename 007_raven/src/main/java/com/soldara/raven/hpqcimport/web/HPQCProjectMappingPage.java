/*
 * Backs the wizard step where the user picks the Jira project that HPQC data is imported into. It
 * lists the projects the logged-in user can create issues in that also have the Test issue type.
 * It adds the project already picked in the session's HPQCConfigBean as a suggested new project
 * when its key is not an existing project key, and serializes both groups as JSON for the picker.
 * On submit, validation reads the chosen key and name from the request, checks that the project
 * exists, that the user can create issues in it and that it has the Test type, and then records
 * the choice on the config bean. The config bean comes from the import process bean that the
 * importer controller holds in the session.
 */
package com.soldara.raven.hpqcimport.web;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.plugins.importer.web.ImporterProjectMappingsPage;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.ParameterUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.csvimport.web.components.ProjectModel;
import com.soldara.raven.csvimport.web.components.ProjectSelectionModel;
import com.soldara.raven.hpqcimport.HPQCConfigBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

import webwork.action.ActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class HPQCProjectMappingPage extends ImporterProcessSupport {

	protected ImporterProjectMappingsPage.Helper helper;
	private final RavenIssueTypeService ravenIssueTypeService;
	private final PermissionManager permissionManager;
	private final RavenConfigurationService ravenConfigurationService;
	private final ProjectManager projectManager;

	public HPQCProjectMappingPage(UsageTrackingService trackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor,
								 ProjectService projectService, RavenIssueTypeService ravenIssueTypeService, PermissionManager permissionManager,
								 RavenConfigurationService ravenConfigurationService, ProjectManager projectManager) {
		super(trackingService, webInterfaceManager, pluginAccessor);
		// Built once in the constructor with the user logged in at that moment; it is used here
		// only to read the existing project keys.
		this.helper = new ImporterProjectMappingsPage.Helper(projectService, getLoggedInUser());
		this.ravenIssueTypeService = ravenIssueTypeService;
		this.permissionManager = permissionManager;
		this.ravenConfigurationService = ravenConfigurationService;
		this.projectManager = projectManager;
	}

	@Override
	public String getFormTitle() {
		return getText("jira-importer-plugin.wizard.projectmappings.title");
	}

    @Nonnull
    @Override
    public Iterable<String> getRequiredResources() {
        return ImmutableList.of("com.atlassian.jira.plugins.jira-importers-plugin:" + "csvProjectMappingsPage");
    }

    @Override
	protected boolean canSeePage() {
		return getLoggedInUser() != null;
	}

	@Override
    @RuntimeMethodFlag
	protected void doValidation() {
		super.doValidation();
		// When the session has no config bean, the project choice is not validated and only the
		// superclass checks run.
		this.getConfigBean().ifPresent(this::validate);
	}

	@Override
	public String getFormDescription() {
		return getText("jira-importer-plugin.wizard.projectmappings.description", getTitle());
	}

    /**
     * @return the projects to show on the project picker dialog: those the user can create issues in that have the Test issue type
     */
	public Collection<Project> getApplicableProjects() {
		// If the Test issue type can't be resolved, an error is attached to the "project" field
		// and the picker gets an empty list. This happens on every call, including the one made by
		// getProjectSuggestionsModel.
		Optional<IssueType> testIssueType = ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST);
        if (!testIssueType.isPresent()) {
            addError("project", getText("xray.hpqcimport.invalid-issue-type"));
            return Collections.emptyList();
        }
        return getProjectsWithAllowedPermissions()
				.stream()
                .filter(project -> projectHasIssueType(testIssueType.get(), project))
				.collect(Collectors.toList());
	}

    /**
     * @return a set of ProjectModel objects, as JSON, that will be shown as suggestions in the project picker dialog
     */
	public String getProjectSuggestionsModel() {
		Set<ProjectModel> projectModels = getApplicableProjects()
				.stream()
				.map(project -> new ProjectModel(project.getId(), project.getName(), project.getKey()))
                .collect(Collectors.toSet());

		// Merges in the picked project as a new-project suggestion. It can't clash with an
		// existing key because getSuggestedNewProjects already drops keys in use.
		projectModels.addAll(getSuggestedNewProjects().stream()
				.map(ProjectModel.fromExternalProject())
				.collect(Collectors.toSet()));

		try {
			// Any serialization failure surfaces as an unchecked RuntimeException rather than a
			// form error.
			return new ObjectMapper().writeValueAsString(projectModels);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * @return the JSON model for the project picked by the user
     */
	public String getProjectMappingModel() {
		ProjectSelectionModel model = new ProjectSelectionModel();

		Optional<HPQCConfigBean> optConfig = getConfigBean();
		if (optConfig.isPresent()) {
			HPQCConfigBean configBean = optConfig.get();
			Optional<ExternalProject> pickedProject = configBean.getPickedProject();

			// With no picked project the key is the empty string and the type is null, but
			// selected is still true and the id is always the fixed "hpqc".
			model.key = pickedProject.isPresent() ? pickedProject.get().getKey() : "";
			model.selected = true;
			model.type = pickedProject.map(ExternalProject::getType).orElse(null);
			model.id = "hpqc";

			try {
				return new ObjectMapper().writeValueAsString(model);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Unlike the suggestion list, which falls back to an empty result, this getter throws
			// when no config bean is in the session.
			throw new RuntimeException("Could not load HPQC ConfigBean");
		}
	}
	
	public boolean isTestRepositoryEnabled() {
	    return this.ravenConfigurationService.isTestRepositoryEnabled();
	}

    /**
     * @return all projects the user can create issues in
     */
	private Collection<Project> getProjectsWithAllowedPermissions() {
		return permissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, getLoggedInUser());
	}

    private Collection<ExternalProject> getSuggestedNewProjects() {

		Optional<HPQCConfigBean> optConfig = getConfigBean();
		if (!optConfig.isPresent()) {
			return Collections.emptyList();
		}

		ArrayList<ExternalProject> projects = Lists.newArrayList();
		// There is at most one candidate: the project already picked, if any.
		optConfig.get().getPickedProject().ifPresent(projects::add);

		Set<String> keys = helper.getExistingProjectKeys();

		return projects.stream()
				.filter(project -> {
					String key = project.getKey();
					// For example, if "ABC" was picked and a project ABC already exists, it is
					// filtered out because it is offered among the applicable projects instead. A
					// blank key is also dropped, so only usable new keys are suggested.
					return StringUtils.isNotBlank(key) && !keys.contains(key);
				})
				.collect(Collectors.toSet());
	}

    /**
     * Validates the project the user picked, errors here are propagated to the UI
     * @param config the configuration with the user choices
     */
	private void validate(HPQCConfigBean config) {
		// Going back skips every check, so the user can leave this step even with an invalid
		// choice.
		if (isPreviousClicked()) {
			return;
		}

		Map params = ActionContext.getParameters();
		// The choice is taken from the raw request parameters CSV_project_name and
		// CSV_project_key, not from page properties.
		String CSV_project_name = ParameterUtils.getStringParam(params, "CSV_project_name");
		String CSV_project_key = ParameterUtils.getStringParam(params, "CSV_project_key");

		Project projectObjByKey = projectManager.getProjectObjByKey(CSV_project_key);
		// A project that doesn't exist and one the user can't create issues in produce the same
		// error. The user here comes from UserUtil, while the rest of the page uses
		// getLoggedInUser.
		if (projectObjByKey == null || !permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, projectObjByKey, UserUtil.getLoggedInUser())) {
		    addError("project", getText("common.error.project-notfound"));
        } else {
            Optional<IssueType> testIssueType = ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST);
            if (!testIssueType.isPresent()) {
                addError("project", getText("xray.hpqcimport.invalid-issue-type"));
            } else if (!projectHasIssueType(testIssueType.get(), projectObjByKey)) {
                addError("project", getText("xray.hpqcimport.step.projectMapping.wrongProject"));
            }
        }
        // Runs even after errors were added, so getProjectMappingModel reflects what the user
        // submitted when the page is shown again.
        config.setPickedProject(CSV_project_key, CSV_project_name, null, null);
	}

	private boolean projectHasIssueType(IssueType testIssueType, Project project) {
		// Issue types are matched by id, not by object identity.
		return project.getIssueTypes().stream().anyMatch(issueType -> issueType.getId().equals(testIssueType.getId()));
	}

    /**
     * @return the configuration bean of the current import process, if any
     */
	private Optional<HPQCConfigBean> getConfigBean() {
		ImporterController controller = getController();
		if (controller != null) {
			ImportProcessBean importProcessBean = controller.getImportProcessBeanFromSession();
			if (importProcessBean != null) {
				// The cast assumes the session holds an HPQCConfigBean; any other config bean type
				// throws ClassCastException here.
				return Optional.ofNullable(((HPQCConfigBean)importProcessBean.getConfigBean()));
			}
		}
		return Optional.empty();
	}
}
