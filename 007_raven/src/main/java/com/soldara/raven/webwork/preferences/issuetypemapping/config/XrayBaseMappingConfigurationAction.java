/*
 * Shared base for the issue-type mapping configuration actions. The constructor wires the
 * services, a feedback-message helper over the session and request, and an
 * IssueTypeListInitializer that turns a configuration context into the issue types to render.
 * Subclasses call checkLoggedInAdmin before acting and return its value when present. They fill
 * availableIssueTypesListVars through initAvailableIssueTypes and read the posted ids back from it
 * in doSave. The abstract methods give each subclass its redirect alias, scope and issue-type
 * context.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.webwork.FeedbackParams;
import com.soldara.raven.webwork.ServletMessageDismissalHelper;
import com.soldara.raven.webwork.preferences.issuetypemapping.IssueTypeContext;
import com.soldara.raven.webwork.preferences.issuetypemapping.helper.IssueTypeListInitializer;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.IssueTypeListVars;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XrayBaseMappingConfigurationAction extends JiraWebActionSupport {

    private static final Logger logger = LoggerFactory.getLogger(XrayBaseMappingConfigurationAction.class);
    protected final IssueTypeMappingManager issueTypeMappingManager;
    protected final ReindexMessageManager reindexMessageManager;
    protected final RavenConfigurationService configService;
    protected final BeamerCacheService beamerCacheService;
    protected final RavenConfiguration ravenConfig;
    protected final CacheRegistry cacheRegistry;
    protected final I18nResolver i18n;
    protected ServletMessageDismissalHelper messageDismissalHelper;
    protected final IssueTypeListInitializer issueTypeListInitializer;

    private final PermissionService permissionService;

    // ------------------------------------ Variables used in UI -----------------------------------------------------

    protected Boolean success = null;
    protected IssueTypeListVars availableIssueTypesListVars; // issue types to render, plus the ids to save
    /**
     * Set by the subclasses' doDefault from the feedback helper and exposed to the page through
     * isDismissFeedback.
     */
    protected boolean dismissFeedback = false;

    public XrayBaseMappingConfigurationAction(final IssueTypeMappingManager issueTypeMappingManager, final IssueTypeSchemeManager
                                              issueTypeSchemeManager, final IssueTypeManager issueTypeManager, final ReindexMessageManager reindexMessageManager,
                                              final RavenConfigurationService configService, final BeamerCacheService beamerCacheService,
                                              final RavenConfiguration ravenConfig, final CacheRegistry cacheRegistry, final I18nResolver i18n,
                                              final PermissionService permissionService) {

        this.issueTypeMappingManager = issueTypeMappingManager;
        this.reindexMessageManager = reindexMessageManager;
        this.configService = configService;
        this.beamerCacheService = beamerCacheService;
        this.ravenConfig = ravenConfig;
        this.cacheRegistry = cacheRegistry;
        this.i18n = i18n;
        this.permissionService = permissionService;
        // The helper receives the keys of every FeedbackParams constant, the same kind of keys the
        // subclasses put on their redirect URLs.
        this.messageDismissalHelper = new ServletMessageDismissalHelper(getHttpSession(), getHttpRequest(),
                Arrays.stream(FeedbackParams.values()).map(FeedbackParams::getKey).collect(Collectors.toList()));
        availableIssueTypesListVars = new IssueTypeListVars();
        // Shared with subclasses, which use it for both the available list and the defect list.
        issueTypeListInitializer = new IssueTypeListInitializer(issueTypeSchemeManager, issueTypeManager, issueTypeMappingManager, getProjectManager());
    }

    /**
     * Returns the action result to end with, or empty when the caller may continue. A missing
     * login yields a login redirect. A user without project admin permission on the given project
     * gets ERROR plus the subclass's no-permission message, if it supplies one. The login check
     * comes first, so anonymous users are redirected rather than shown an error.
     */
    protected Optional<String> checkLoggedInAdmin(final Project project) {
        if (!UserUtil.getLoggedInUserOpt().isPresent()) {
            return Optional.of(userNotLoggedIn(logger));
        }

        if (!permissionService.hasProjectAdminPermission(project)) {
            getNoPermissionMessage().ifPresent(this::addErrorMessage);
            return Optional.of(ERROR);
        }
        return Optional.empty();
    }

    /**
     * Hook for checkLoggedInAdmin. Empty here means ERROR is returned with no error message added.
     */
    protected Optional<String> getNoPermissionMessage() {
        return Optional.empty();
    }

    /**
     * Builds a login redirect whose os_destination points at the current request. If encoding
     * fails, it logs the failure and returns ERROR instead.
     */
    protected String userNotLoggedIn(final Logger logger) {
        try {
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + getFWDRequestURI());
        } catch (UnsupportedEncodingException e) {
            logger.error("Error redirecting user not logged in", e);
            return ERROR;
        }
    }

    /**
     * Rebuilds the current path plus query and encodes it as one parameter value, so its own '?'
     * and '&' don't split the outer login URL. For example, path /secure/project/A!default.jspa
     * with query project=ABC becomes the encoded form of
     * /secure/project/A!default.jspa?project=ABC.
     */
    private String getFWDRequestURI() throws UnsupportedEncodingException {
        String destination = getHttpRequest().getServletPath();
        final String servletQuery = getHttpRequest().getQueryString();
        // Without a query string, no '?' is appended.
        if (servletQuery != null) destination += "?" + servletQuery;
        return URLCodec.encode(destination);
    }

    /**
     * Fills the list the page renders for the given context; doDefault calls this before showing
     * the form.
     */
    public void initAvailableIssueTypes(final ActiveContext context) {
        getAvailableIssueTypesListVars().setTypesToRender(issueTypeListInitializer.initAvailableIssueTypesVars(context));
    }

    /**
     * Stores the submitted ids so doSave can read them back from the same list vars.
     */
    public void setAvailableIssueTypeIds(final String ids) {
        getAvailableIssueTypesListVars().setIdsToSave(ids);
    }

    /**
     * Persists the submitted mappings and returns either an error result or a redirect.
     */
    abstract public String doSave();

    /**
     * Action name used to build the redirect URLs after save and toggle.
     */
    abstract public String getActionAlias();

    abstract public ActiveContext.ConfigurationScope getCurrentContext();

    abstract public IssueTypeContext getIssueTypeContext();

    // ------------------------------------- Getters & Setters ---------------------------------------------------------

    public Boolean getSuccess() {
        // Stays null unless doSave in this request reached success; nothing here sets it to false.
        return success;
    }

    public IssueTypeListVars getAvailableIssueTypesListVars() {
        return availableIssueTypesListVars;
    }

    public BeamerXrayDto getBeamerConfiguration() {
        // Always the Admin_Issue_Mapping page entry, whichever subclass renders.
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Issue_Mapping);
    }

    public boolean isDismissFeedback() {
        return dismissFeedback;
    }

    public void setDismissFeedback(final boolean dismissFeedback) {
        this.dismissFeedback = dismissFeedback;
    }
}
