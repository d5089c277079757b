/*
 * Abstract base for the project custom-field setup pages. Subclasses supply the labels, the link
 * id, the permission check, the error text and the entity type used for the unsupported-field
 * check. A request goes from doDefault or doExecute through a logged-in check, then looks up the
 * "project" parameter and calls the subclass hasPermissionsToEdit. Only on success does setupPage
 * run: it records the project id, loads that project's fields, builds the localized list of field
 * types and caches the unsupported-field flag. The view reads these values through the getters,
 * which stay null or false on every error path.
 */
package com.soldara.raven.webwork.preferences.ravencustomfields;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.util.RavenOptional;
import com.soldara.raven.util.UserUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup RAVEN Custom fields on a project.
 *
 * <p>Base screen for the project custom field setup pages.
 *
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public abstract class SetupProjectFieldsAction extends JiraWebActionSupport {

    private static final transient Logger logger = LoggerFactory.getLogger(SetupProjectFieldsAction.class);
    private final transient RavenFieldManager ravenFieldManager;
    private final transient ProjectManager projectManager;
    private final transient I18nHelper i18n;

    // Overwritten from the request parameter on each call to doDefault.
    private String projectKey;
    // Set by setupPage and then used by hasUnsupportedFields(FieldEntity).
    private Long projectId;
    // Pairs each custom field type with its localized name for display.
    private List<Pair<CustomFieldType2, String>> fieldTypes;
    private boolean unsupportedFields;

    public SetupProjectFieldsAction(RavenFieldManager ravenFieldManager, ProjectManager projectManager, I18nHelper i18n) {
        this.ravenFieldManager = ravenFieldManager;
        this.projectManager = projectManager;
        this.i18n = i18n;
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault() {
        // The collaborators are passed into the helper explicitly. With no logged-in user, the
        // action redirects to login instead.
        return UserUtil.getLoggedInUserOpt().map(user -> defaultWithLoggedInUser(projectManager, ravenFieldManager, i18n)).orElseGet(() -> userNotLoggedIn(logger));
    }

    @RuntimeMethodFlag
    public String doExecute() {
        // POST requests follow the same path as GET.
        return this.doDefault();
    }

    // ---------------------------------------------- Setters & Getters ----------------------------------------------

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public List<Pair<CustomFieldType2, String>> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(List<Pair<CustomFieldType2, String>> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public boolean isUnsupportedFields() {
        return unsupportedFields;
    }

    public void setUnsupportedFields(final boolean unsupportedFields) {
        this.unsupportedFields = unsupportedFields;
    }

    public boolean hasUnsupportedFields(final FieldEntity fieldEntity) {
        // Uses the projectId stored by setupPage; before that runs, the id passed is null.
        return this.ravenFieldManager.hasUnsupportedFields(this.projectId, fieldEntity);
    }

    @Nonnull
    public abstract String getPageName();

    @Nonnull
    public abstract String getPageConfigDescription();

    @Nonnull
    public abstract String getCreateFieldLabel();

    @Nonnull
    public abstract String getFieldRequiredLabel();

    @Nonnull
    public abstract String getEditFieldLabel();

    @Nonnull
    public abstract String getLinkId();

    // Decides whether setupPage runs or the invalid-permissions error is shown.
    @Nonnull
    public abstract boolean hasPermissionsToEdit(Project project);

    // Each subclass picks its FieldEntity here, and setupPage caches the result in
    // unsupportedFields.
    public abstract boolean hasUnsupportedFields();

    @Nonnull
    public abstract String getInvalidPermissionsMessage();

    // ------------------------------------------------- Help methods ------------------------------------------------

    private String defaultWithLoggedInUser(ProjectManager projectManager, RavenFieldManager fieldManager, I18nHelper i18nHelper) {
        // Takes the key from the request parameter, replacing any value set through setProjectKey.
        projectKey = this.getHttpRequest().getParameter("project");
        return Optional.ofNullable(projectManager.getProjectObjByKey(projectKey))
                .map(project -> defaultWithProject(project, fieldManager, i18nHelper))
                .orElseGet(this::invalidProject);
    }

    private String defaultWithProject(final Project project, final RavenFieldManager fieldManager, final I18nHelper i18nHelper) {
        // On a failed check, only the subclass message is added; projectId and fieldTypes are left
        // unset.
        return hasPermissionsToEdit(project) ? this.setupPage(project, fieldManager, i18nHelper)
                : setupPageInvalidPermissions();
    }

    private String setupPageInvalidPermissions() {
        addErrorMessage(getInvalidPermissionsMessage());
        return ERROR;
    }

    private String setupPage(Project project, RavenFieldManager fieldManager, I18nHelper i18nHelper) {
        // projectId is set first because both the field load and hasUnsupportedFields below read
        // it.
        projectId = project.getId();
        //load fields to memory
        RavenOptional.ofNullable(projectId).ifPresent(fieldManager::loadProjectFields).orElseCall(() -> logger.error("ProjectId is null"));
        // Each custom-only type becomes a pair with the text for its name key. For example, a type
        // whose key resolves to "Text" gives (type, "Text").
        fieldTypes = CustomFieldType2.getOnlyCustomTypes().stream().map(fieldType -> Pair.of(fieldType, i18nHelper.getText(fieldType.getNameKey()))).collect(Collectors.toList());
        // Calls the subclass override, which delegates to hasUnsupportedFields(FieldEntity) with
        // the projectId stored above.
        this.unsupportedFields = this.hasUnsupportedFields();
        return SUCCESS;
    }

    private String userNotLoggedIn(final Logger logger) {
        try {
            // The encoded current URL is the login destination. An encoding failure is logged and
            // returns ERROR.
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + this.getFWDRequestURI());
        } catch (UnsupportedEncodingException e) {
            logger.error("Error redirecting user not logged in", e);
            return ERROR;
        }
    }

    private String getFWDRequestURI() throws UnsupportedEncodingException {
        // The query string is appended only when present, then the whole string is URL-encoded.
        String servletPath = request.getServletPath();
        if (request.getQueryString() != null)
            servletPath = servletPath + "?" + request.getQueryString();

        return URLCodec.encode(servletPath);
    }

    private String invalidProject() {
        addErrorMessage("Invalid project");
        return ERROR;
    }
}
