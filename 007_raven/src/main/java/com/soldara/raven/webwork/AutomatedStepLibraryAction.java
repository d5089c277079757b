/*
 * Web action for the automated steps library page. doDefault redirects anonymous users to login.
 * Otherwise it resolves the project from the projectKey parameter or the selected project and
 * stores it in the project field. It then collects configuration, permission and issue-type
 * errors, and publishes an analytics event only when there are none. The getters used by the view
 * read the stored project, so they depend on doDefault having run first.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.PluginUtil;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.text.StringEscapeUtils;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class AutomatedStepLibraryAction extends JiraWebActionSupport {
    private final transient ProjectManager projectManager;
    private final RavenConfiguration ravenConfiguration;
    private final PermissionService permissionService;
    private final RavenIssueTypeService issueTypeService;
    private final XrayEventPublisherService publisherService;
    private final SidebarRenderer sidebarRenderer;
    private final BeamerCacheService beamerCacheService;
    // Set in doDefault; getProjectKey and getProjectName dereference it and need that call to have
    // happened.
    private transient Project project;

    public AutomatedStepLibraryAction(final ProjectManager projectManager, final RavenConfiguration ravenConfiguration, final PermissionService permissionService, final RavenIssueTypeService issueTypeService, final XrayEventPublisherService publisherService, final SidebarRenderer sidebarRenderer, BeamerCacheService beamerCacheService) {
        this.projectManager = projectManager;
        this.ravenConfiguration = ravenConfiguration;
        this.permissionService = permissionService;
        this.issueTypeService = issueTypeService;
        this.publisherService = publisherService;
        this.sidebarRenderer = sidebarRenderer;
        this.beamerCacheService = beamerCacheService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() throws UnsupportedEncodingException {
        if (getLoggedInUser() == null) {
            final String fwdRequestURI = getFWDRequestURI();
            // The destination is the URL-encoded servlet path plus query. For example,
            // /secure/X.jspa?projectKey=P becomes one encoded parameter value.
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + fwdRequestURI);
        }
        // Must run before addErrorsIfAny, which reads the project field for its permission and
        // issue-type checks.
        project = getProject();
        addErrorsIfAny();
        // All applicable messages are collected before this check, so the error view can show
        // several at once.
        if (CollectionUtils.isNotEmpty(errorMessages)) {
            return ERROR;
        }
        // The analytics event is sent only on the success path.
        publisherService.publish(AnalyticsEventType.ENTERED_AUTOMATED_STEPS_LIBRARY);
        return SUCCESS;
    }

    @ActionViewData(key = "sidebarHtml")
    public String getSidebarHtml() {
        // Calls getProject() again instead of using the field, resolving the project from the
        // request independently of doDefault.
        return sidebarRenderer.renderSidebar("com.soldara.plugins.xray:raven.sidebar.automated-steps-library", getProject());
    }

    private void addErrorsIfAny() {
        if (!ravenConfiguration.isAutomatedStepsLibraryEnabled()) {
            addErrorMessage(getText("general-action-config.error.automated-steps-library-disabled"));
        }
        if (!permissionService.hasPermission(project)) {
            addErrorMessage(getText("general-action-config.error.automated-steps-library-user-not-allowed"));
        }
        // The project must offer both the TEST and PRECONDITION types; missing either adds the
        // same single message.
        if(!(hasIssueType(project, RavenIssueType.TEST) && hasIssueType(project, RavenIssueType.PRECONDITION))){
            addErrorMessage(getText("general-action-config.error.issue-not-present-in-project"));
        }
    }

    private boolean hasIssueType(Project project, RavenIssueType type){
        // Depends on the project's issue type collection containing an object equal to the one
        // returned by the issue type service.
        return project.getIssueTypes().contains(issueTypeService.getIssueType(type));
    }

    private String getFWDRequestURI() throws UnsupportedEncodingException {
        String servletPath = request.getServletPath();
        if (request.getQueryString() != null) {
            servletPath += "?" + request.getQueryString();
        }
        return URLCodec.encode(servletPath);
    }

    private Project getProject() {
        final Optional<String> param = Optional.ofNullable(getHttpRequest().getParameter("projectKey"));
        if (param.isPresent()) {
            // An unknown projectKey falls back to the selected project instead of producing no
            // project.
            return Optional.ofNullable(projectManager.getProjectByCurrentKey(param.get())).orElse(getSelectedProject());
        } else {
            return getSelectedProject();
        }
    }

    public String getProjectKey() {
        return project.getKey();
    }

    public String getProjectName() {
        // The name is HTML-escaped for the view; the key from getProjectKey is returned as is.
        return StringEscapeUtils.escapeHtml4(project.getName());
    }

    public boolean getRequiresExperimentalDialog2() { return PluginUtil.requiresExperimentalDialog2(); }

    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Automated_Steps_Library);
    }
}
