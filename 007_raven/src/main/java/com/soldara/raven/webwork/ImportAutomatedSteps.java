/*
 * Jira web action that runs the automated-steps integrity repair for the project named in the
 * "project" request parameter. doExecute and doDefault share one path. Anonymous users are sent to
 * login, and then the project lookup, permission and library checks all run, with every failure
 * collected before returning the error view. Four repairs follow: test steps, precondition steps,
 * orphan steps and orphan labels. The first two fill invalidIssues, and when it is not empty the
 * response is written directly as a 400 with a JSON body.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityService;
import com.soldara.raven.util.RavenError;
import com.soldara.raven.util.UserUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class ImportAutomatedSteps extends JiraWebActionSupport {

    private final transient ProjectManager projectManager;
    private final transient AutomatedStepsIntegrityService automatedStepsIntegrityService;
    private final transient RavenConfiguration ravenConfiguration;
    private final transient I18nHelper i18n;
    private final transient PermissionManager permissionManager;

    private static final Logger LOG = LoggerFactory.getLogger(ImportAutomatedSteps.class);

    // Stays null until the checks pass. Keys are issue keys and values are joined error texts.
    // Because HashMap.put replaces, a key found by the precondition repair overwrites the same key
    // from the test repair.
    private Map<String, String> invalidIssues;

    public ImportAutomatedSteps(ProjectManager projectManager,
                                AutomatedStepsIntegrityService automatedStepsIntegrityService,
                                RavenConfiguration ravenConfiguration,
                                I18nHelper i18n,
                                PermissionManager permissionManager) {
        this.projectManager = projectManager;
        this.automatedStepsIntegrityService = automatedStepsIntegrityService;
        this.ravenConfiguration = ravenConfiguration;
        this.i18n = i18n;
        this.permissionManager = permissionManager;
    }

    @RequiresXsrfCheck
    @Override
    public String doExecute() {
        // Delegates so that both commands take the same XSRF-checked path.
        return doDefault();
    }

    @RequiresXsrfCheck
    @Override
    public String doDefault() {

        List<String> errors = new ArrayList<>();

        if (UserUtil.getLoggedInUser() == null) {
            return getRedirect("/login.jsp");
        }

        String projectKey = getHttpRequest().getParameter("project");
        Project project = projectManager.getProjectByCurrentKey(projectKey);

        // A missing project does not return early, so every failing check is reported together;
        // hasPermission then receives a null project.
        if (project == null) {
            errors.add(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.project-not-found", projectKey));
        }

        if (!hasPermission(project)) {
            errors.add(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.permission"));
        }

        if (!ravenConfiguration.isLibraryEnabled()) {
            errors.add(i18n.getText("raven-admin-config.project.xray-automated-steps-import.errors.library-disabled"));
        }

        if (!errors.isEmpty()) {
            // Replaces any earlier messages with the collected list, so the error view shows every
            // failure at once.
            setErrorMessages(errors);
            return "error";
        }

        String name = project.getName();

        LOG.debug("Starting to process the Test Automated Steps integrity fix request for project {}", name);
        invalidIssues = new HashMap<>();
        automatedStepsIntegrityService.fixTestAutomatedSteps(project).getInvalidIssues().forEach((issueKey, error) -> invalidIssues.put(issueKey, getErrorMessage(error)));

        LOG.debug("Starting to process the Pre-Condition Automated Steps integrity fix request for project {}", name);
        automatedStepsIntegrityService.fixPreconditionAutomatedSteps(project).getInvalidIssues().forEach((issueKey, error) -> invalidIssues.put(issueKey, getErrorMessage(error)));

        LOG.debug("Starting to process the orphans Automated Steps integrity fix request for project {}", name);
        // The orphan repairs run only after both step repairs and add nothing to invalidIssues.
        automatedStepsIntegrityService.fixOrphanSteps(project);

        LOG.debug("Starting to process the orphans Automated Labels integrity fix request for project {}", name);
        automatedStepsIntegrityService.fixOrphanLabels(project);

        // The header holds a translated title and the body is a JSON object mapping issue keys to
        // messages. "none" tells Webwork that the response has already been written, so no view is
        // rendered.
        if (!invalidIssues.isEmpty()) {
            HttpServletResponse response = ServletActionContext.getResponse();
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setHeader("X-Raven-Dialog-Invalid-Issues", i18n.getText("raven.automated-steps-library.import-validation-failed-header"));
            response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try {
                response.getWriter().write(new JSONObject(invalidIssues).toString());
            } catch (IOException e) {
                LOG.error("Error while writing message to the client", e);
                return "error";
            }
            return "none";
        }
        getRedirect(getCleanRefererUrl() + "?importedAutomatedSteps=true");
        return "success";
    }

    // Joins the error's values with a comma and space; values "a" and "b" give "a, b".
    private String getErrorMessage(RavenError<String> e) {
        return String.join(", ", e.getValues());
    }

    public Map<String, String> getInvalidIssues() {
        return invalidIssues;
    }

    private String getCleanRefererUrl() {
        // Everything from the first "?" on is removed so the added query parameter does not repeat
        // old ones. A request without a referer header goes to "/".
        String referer = getHttpRequest().getHeader("referer");
        if (referer == null) {
            return "/";
        }
        // "/secure/Page.jspa?a=1" gives "/secure/Page.jspa"; a referer without "?" is returned
        // unchanged.
        return referer.split("\\?")[0];
    }

    // Either admin rights on this project or Jira global admin rights are enough.
    private boolean hasPermission(Project project) {
        ApplicationUser user = UserUtil.getLoggedInUser();
        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user) ||
                getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }
}
