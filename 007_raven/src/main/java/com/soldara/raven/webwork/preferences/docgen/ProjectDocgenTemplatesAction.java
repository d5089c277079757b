/*
 * Backs a project administration page for docgen templates by reading the "project" request
 * parameter, resolving it to a Project and returning SUCCESS or ERROR. Both doDefault and
 * doExecute follow the same path: the public doDefault looks the project up, and the private
 * overload records its id and checks docgen permission. The key, id and project are kept in fields
 * that the getters expose to the view, so isDocGenEnabledProjectLevel needs a lookup that has
 * already found a project. A missing project or missing permission adds a localized error message
 * before ERROR is returned.
 */
package com.soldara.raven.webwork.preferences.docgen;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.settings.project.exception.ProjectSettingsException;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Docgen Templates page - Project Administration
 *
 * <p>This page is to manage the Templates available for the Docgen
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
@RavenComponent
public class ProjectDocgenTemplatesAction extends JiraWebActionSupport {

    private static final transient Logger logger = LoggerFactory.getLogger(ProjectDocgenTemplatesAction.class);
    private static final String DENIED = "denied";
    private final transient ProjectManager projectManager;
    private final transient PermissionService permissionService;
    private final ProjectSettingsService projectSettingsService;
    private final I18nHelper i18n;

    private String projectKey;
    private Long projectId;
    //used on other methods
    private Project project;

    public ProjectDocgenTemplatesAction(final ProjectManager projectManager, final PermissionService permissionService, final I18nHelper i18n,
                                        final ProjectSettingsService projectSettingsService) {

        this.projectManager = projectManager;
        this.permissionService = permissionService;
        this.projectSettingsService = projectSettingsService;
        this.i18n = i18n;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() throws Exception {
        // The key comes only from the request parameter, so it is overwritten on every call.
        projectKey = getHttpRequest().getParameter("project");
        project = projectManager.getProjectObjByKey(projectKey);
        // A found project goes to the private overload; when the manager returns null for the key,
        // invalidProject adds an error and returns ERROR.
        return Optional.ofNullable(project)
                .map(this::doDefault)
                .orElseGet(this::invalidProject);
    }

    @RuntimeMethodFlag
    private String doDefault(final Project project) {
        // projectId is set before the permission check, so the view can read it even when ERROR is
        // returned.
        projectId = project.getId();

        if (permissionService.hasDocgenProjectPermission(project)) {
            return SUCCESS;
        }
        // The project key is passed as the argument of the localized no-permission message.
        addErrorMessage(i18n.getText("public-rest-api.project.error.NoPermissions", project.getKey()));
        return ERROR;
    }

    private String invalidProject() {
        addErrorMessage(i18n.getText("raven.docgen.invalid.project"));
        return ERROR;
    }

    @Override
    @RuntimeMethodFlag
    protected String doExecute() throws Exception {
        // POST requests run the same lookup and permission check as the default GET entry point.
        return doDefault();
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    // Reads the setting for the project stored by doDefault. A ProjectSettingsException is logged
    // and reported as false, so the page treats docgen as disabled instead of failing to render.
    public boolean isDocGenEnabledProjectLevel() {
        try {
            return projectSettingsService.isDocGenEnabled(project.getId());
        } catch (ProjectSettingsException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean isProjectAdmin() {
        // The service only offers a negative check, so its result is inverted here.
        return !permissionService.isNotProjectAdmin();
    }
}
