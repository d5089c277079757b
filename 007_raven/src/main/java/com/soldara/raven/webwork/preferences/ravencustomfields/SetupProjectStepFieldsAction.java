/*
 * Specializes the project custom-field setup page for Test Step fields. It supplies texts from the
 * raven-test-step-fields and admin-config i18n keys, its own link id, the canEditTestStepFields
 * permission check and FieldEntity.TEST_STEP for the unsupported-field check. The base class runs
 * the request flow and calls these overrides.
 */
package com.soldara.raven.webwork.preferences.ravencustomfields;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;

import javax.annotation.Nonnull;

/**
 * Setup RAVEN Custom fields on a project.
 *
 * <p>This screen manages the Test Step custom fields of a project.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class SetupProjectStepFieldsAction extends SetupProjectFieldsAction {

    // A separate reference is kept because the base class field is private.
    private final transient I18nHelper i18n;
    private final transient PermissionService permissionService;

    public SetupProjectStepFieldsAction(RavenFieldManager ravenFieldManager, ProjectManager projectManager, I18nHelper i18n, PermissionService permissionService) {
        super(ravenFieldManager, projectManager, i18n);
        this.i18n = i18n;
        this.permissionService = permissionService;
    }

    @Override
    @Nonnull
    public String getPageName() {
        // Each label getter resolves its key on every call through the injected I18nHelper.
        return i18n.getText("raven-admin-config.project.xray-setup-stepfields");
    }

    @Override
    @Nonnull
    public String getPageConfigDescription() {
        return i18n.getText("raven-test-step-fields.config.description");
    }

    @Override
    @Nonnull
    public String getCreateFieldLabel() {
        return i18n.getText("raven-test-step-fields.config.create.label");
    }

    @Nonnull
    @Override
    public String getFieldRequiredLabel() {
        return i18n.getText("raven-test-step-fields.config.required.label");
    }

    @Override
    @Nonnull
    public String getEditFieldLabel() {
        return i18n.getText("raven-test-step-fields.config.edit.label");
    }

    @Override
    public boolean hasUnsupportedFields() {
        // Checks the Test Step entity for the project id that the base class stored during setup.
        return this.hasUnsupportedFields(FieldEntity.TEST_STEP);
    }

    @Override
    @Nonnull
    public String getLinkId() {
        // A fixed identifier that the page view receives through the base class contract.
        return "raven-project-set-field-setup";
    }


    @Override
    @Nonnull
    public boolean hasPermissionsToEdit(Project project) {
        // Controls whether the base class builds the page or shows getInvalidPermissionsMessage.
        return permissionService.canEditTestStepFields(project);
    }

    @Override
    @Nonnull
    public String getInvalidPermissionsMessage() {
        // Becomes the error message added when hasPermissionsToEdit returns false.
        return i18n.getText("raven-test-step-fields.config.no-permissions");
    }
}
