package com.soldara.raven.service.document.generator.validation;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreUpdateFormBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.document.generator.TemplateEntityService;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import java.util.Arrays;
import java.util.List;

/**
 * The checks of a store template installed again over the installed one: those of a store
 * install, except the name and the store template, which the installed template already has.
 */
public final class TemplateStoreUpdateValidator {

    private TemplateStoreUpdateValidator() {
    }

    /**
     * Builds the checks in the order their errors are reported. Unlike a store install, neither
     * the store template nor the name is checked against the templates of the project, since the
     * installed template already holds both.
     */
    public static List<Validator<TemplateStoreUpdateFormBean>> create(I18nResolver i18nResolver,
            LicenseService licenseService, TemplateRepository templateRepository, TemplateScopeService scopeService,
            TemplateFormSupport formSupport, TemplateExtensionRegistry extensionRegistry, UnarchivedLinks templateHelper,
            ProjectManager projectManager, TemplateEntityService entityService, ProjectSettingsService projectFilter,
            PermissionService permissionService) {
        // Project and file name are read from the form itself, not from the installed template, so
        // the form must carry the project ID and the file name of the new store file.
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                TemplateFormValidators.project(i18nResolver, projectManager, projectFilter, permissionService,
                        TemplateStoreUpdateFormBean::getProjectID),
                TemplateFormValidators.name(i18nResolver),
                TemplateFormValidators.scopes(i18nResolver, scopeService),
                TemplateFormValidators.file(i18nResolver, extensionRegistry),
                TemplateFormValidators.outputFormats(i18nResolver, formSupport, TemplateStoreUpdateFormBean::getFilename),
                TemplateFormValidators.breakType(i18nResolver, templateHelper, TemplateStoreUpdateFormBean::getFilename),
                TemplateFormValidators.entities(i18nResolver, entityService, TemplateStoreUpdateFormBean::getProjectID));
    }
}
