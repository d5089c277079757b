package com.soldara.raven.parameterizedtest.list.helper.impl;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.helper.ParamListValidatorHelper;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.service.PermissionService;

public class ParamListValidatorHelperImpl implements ParamListValidatorHelper {

    private final ParamTestListManager listManager;
    private final PermissionService permissionService;
    private final ProjectManager projectManager;
    private final I18nHelper i18nHelper;

    public ParamListValidatorHelperImpl(ParamTestListManager listManager, PermissionService permissionService,
                                        ProjectManager projectManager, I18nHelper i18nHelper) {
        this.listManager = listManager;
        this.permissionService = permissionService;
        this.projectManager = projectManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ErrorCollection validateScopeAccess(CreationScope scope, Long entityId) {
        final ErrorCollection errors = new SimpleErrorCollection();
        // A null or ad hoc scope is rejected before any permission is checked, since neither names
        // lists that can be read.
        if (scope == null || scope == CreationScope.PARAMETER_AD_HOC) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return errors;
        }
        // Without an entity, a project scope cannot be checked at all, and the global scope falls
        // back to the global permission.
        if (entityId == null) {
            if (scope == CreationScope.PROJECT) {
                errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.api.empty-entity-error"),
                        ErrorCollection.Reason.VALIDATION_FAILED);
            } else if (!permissionService.hasGlobalPermission()) {
                errors.addErrorMessage(i18nHelper.getText("common.label.missing-permission"),
                        ErrorCollection.Reason.FORBIDDEN);
            }
            return errors;
        }
        // A missing project is reported as a missing permission, the same as a project the user
        // cannot browse, so the answer does not reveal which projects exist.
        final Project project = projectManager.getProjectObj(entityId);
        if (project == null || !permissionService.canBrowseProject(project)) {
            errors.addErrorMessage(i18nHelper.getText("common.label.missing-permission"),
                    ErrorCollection.Reason.FORBIDDEN);
        }
        return errors;
    }

    @Override
    public ErrorCollection validateListInfoAccess(CreationScope scope, Long entityId, Integer listId) {
        final ErrorCollection errors = validateScopeAccess(scope, entityId);
        // The list is looked up only after access passes, so a caller without access never learns
        // whether the list exists. A null id is reported as not found.
        if (!errors.hasAnyErrors() && (listId == null || !listManager.listExists(listId))) {
            errors.addErrorMessage(i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-id-error", listId),
                    ErrorCollection.Reason.NOT_FOUND);
        }
        return errors;
    }
}
