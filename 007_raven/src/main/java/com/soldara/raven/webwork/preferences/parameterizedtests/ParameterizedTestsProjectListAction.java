/*
 * Provides the project-scoped variant of the parameterized-test list page. doExecute and doDefault
 * share one path. With a logged-in user, the inherited selected project is checked with
 * canManageProjectParameterLists, and the action returns SUCCESS or adds a missing-permission
 * error. Without a user, it redirects to the login page with the current URL as the destination.
 * The entity id and project key getters derive their values from the same selected project and
 * return null when none is selected.
 */
package com.soldara.raven.webwork.preferences.parameterizedtests;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.UserUtil;

import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve parameterized test parameters at project level.
 *
 * <p>This page is to manage the parameterized tests records in one project where parameter values can be seen and changed for all its tests.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class ParameterizedTestsProjectListAction extends JiraWebActionSupport implements ParameterizedTestsListAction {

    private static final transient Logger logger = LoggerFactory.getLogger(ParameterizedTestsProjectListAction.class);
    private final transient PermissionService permissionService;
    private final transient RavenConfigurationService ravenConfiguration;
    private final I18nHelper i18nHelper;

    //  -------------------------------------------Constructor---------------------------------------------------

    public ParameterizedTestsProjectListAction(final PermissionService permissionService, final RavenConfigurationService ravenConfiguration,
                                               final I18nHelper i18nHelper) {
        this.permissionService = permissionService;
        this.ravenConfiguration = ravenConfiguration;
        this.i18nHelper = i18nHelper;
    }

    //  -------------------------------------------Do methods---------------------------------------------------

    @RuntimeMethodFlag
    public String doExecute() {
        // POST requests go through the same login and permission checks as GET.
        return doDefault();
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        // The user value itself is unused; only its presence chooses between the permission path
        // and the login redirect.
        return UserUtil.getLoggedInUserOpt().map(user -> defaultWithLoggedInUser()).orElseGet(() -> userNotLoggedIn(logger));
    }

    //  -------------------------------------------Getters---------------------------------------------------

    @Override
    public String getScope() {
        return CreationScope.PROJECT.toString();
    }

    @Override
    public int getMaxParamValueSize() {
        return ravenConfiguration.getMaxParamValueSize();
    }

    @Override
    @Nullable
    public String getEntityId() {
        // The numeric id is turned into its decimal string, for example 10000 becomes "10000", or
        // null when no project is selected.
        return Optional.ofNullable(getSelectedProject()).map(Project::getId).map(Object::toString).orElse(null);
    }

    @Override
    @Nullable
    public String getProjectKey() {
        // Falls back to null in the same way as getEntityId when no project is selected.
        return Optional.ofNullable(getSelectedProject()).map(Project::getKey).orElse(null);
    }

    //  -------------------------------------------Require methods---------------------------------------------------

    private String defaultWithLoggedInUser() {
        // With no selected project, the Optional yields FALSE, so the request is treated like a
        // missing permission and gets the error message.
        return Optional.ofNullable(getSelectedProject())
                .map(project -> permissionService.canManageProjectParameterLists(project))
                .orElse(Boolean.FALSE) ? SUCCESS : noPermissionInProject();
    }

    private String noPermissionInProject() {
        addErrorMessage(i18nHelper.getText("common.label.missing-permission"));
        return ERROR;
    }

    private String userNotLoggedIn(final Logger logger) {
        try {
            // The destination is URL-encoded by getFWDRequestURI, so its own "?" and "&" stay
            // inside the os_destination value. If encoding throws, the error is logged and ERROR
            // is returned.
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + this.getFWDRequestURI());
        } catch (UnsupportedEncodingException e) {
            logger.error("Error redirecting user not logged in", e);
            return ERROR;
        }
    }

    private String getFWDRequestURI() throws UnsupportedEncodingException {
        // For example, servlet path "/secure/Page.jspa" with query "a=1&b=2" becomes
        // "/secure/Page.jspa?a=1&b=2" before encoding. Without a query string, only the path is
        // used.
        String servletPath = request.getServletPath();
        if (request.getQueryString() != null)
            servletPath = servletPath + "?" + request.getQueryString();

        return URLCodec.encode(servletPath);
    }

}
