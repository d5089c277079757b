// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.log4j.Logger;
import webwork.action.ActionContext;

public class JiraWebActionSupport {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";
    public static final String NONE = "none";

    protected final Logger log = Logger.getLogger(getClass());
    protected final HttpServletRequest request = ActionContext.getRequest();
    protected final Collection<String> errorMessages = new ArrayList<>();
    protected final Map<String, String> errors = new LinkedHashMap<>();
    private Project selectedProject;
    private String redirectUrl;

    public String execute() throws Exception {
        doValidation();
        if (hasAnyErrors()) {
            return INPUT;
        }
        return doExecute();
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    protected void doValidation() {
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addErrorMessages(Collection<String> messages) {
        errorMessages.addAll(messages);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public void setErrorMessages(Collection<String> messages) {
        errorMessages.clear();
        errorMessages.addAll(messages);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }

    public I18nHelper getI18nHelper() {
        return getAuthenticationContext().getI18nHelper();
    }

    public String getText(String key) {
        return getI18nHelper().getText(key);
    }

    public String getText(String key, Object... parameters) {
        return getI18nHelper().getText(key, parameters);
    }

    public ApplicationUser getLoggedInUser() {
        return getAuthenticationContext().getLoggedInUser();
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return getLoggedInUser();
    }

    public JiraServiceContext getJiraServiceContext() {
        return new JiraServiceContextImpl(getLoggedInUser(), new SimpleErrorCollection(), getI18nHelper());
    }

    public HttpServletRequest getHttpRequest() {
        return ActionContext.getRequest();
    }

    public HttpSession getHttpSession() {
        return getHttpRequest().getSession();
    }

    public boolean isInlineDialogMode() {
        HttpServletRequest request = getHttpRequest();
        return request != null && Boolean.parseBoolean(request.getParameter("inline"));
    }

    public String insertContextPath(String url) {
        HttpServletRequest request = getHttpRequest();
        if (request == null || url == null || !url.startsWith("/")) {
            return url;
        }
        return request.getContextPath() + url;
    }

    public String getRedirect(String url) {
        return getRedirect(url, false);
    }

    /**
     * This stub ignores allowUnsafeRedirect and redirects to any URL; Jira refuses an unsafe
     * target unless the flag is set.
     */
    public String getRedirect(String url, boolean allowUnsafeRedirect) {
        redirectUrl = insertContextPath(url);
        HttpServletResponse response = ActionContext.getResponse();
        if (response != null) {
            try {
                response.sendRedirect(redirectUrl);
            } catch (IOException e) {
                addErrorMessage(e.getMessage());
                return ERROR;
            }
        }
        return NONE;
    }

    public String forceRedirect(String url) {
        return getRedirect(url, true);
    }

    public String returnComplete() {
        return NONE;
    }

    public String returnComplete(String url) {
        return getRedirect(url);
    }

    public Project getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(Project project) {
        this.selectedProject = project;
    }

    public void setSelectedProjectId(Long projectId) {
        setSelectedProject(projectId == null ? null : getProjectManager().getProjectObj(projectId));
    }

    public JiraAuthenticationContext getAuthenticationContext() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class);
    }

    public ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getComponent(ApplicationProperties.class);
    }

    public ProjectManager getProjectManager() {
        return ComponentAccessor.getComponent(ProjectManager.class);
    }

    public PermissionManager getPermissionManager() {
        return ComponentAccessor.getComponent(PermissionManager.class);
    }

    public GlobalPermissionManager getGlobalPermissionManager() {
        return ComponentAccessor.getComponent(GlobalPermissionManager.class);
    }

    public boolean hasIssuePermission(ProjectPermissionKey permissionKey, Issue issue) {
        return getPermissionManager().hasPermission(permissionKey, issue, getLoggedInUser());
    }
}
