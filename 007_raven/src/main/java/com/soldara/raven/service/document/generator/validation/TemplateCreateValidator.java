package com.soldara.raven.service.document.generator.validation;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.document.generator.TemplateEntityService;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The checks of an uploaded new template: a valid licence, a usable project, a name not yet used
 * in the project, known scopes, a template file, output formats and break type that the file
 * allows, and entities of the project.
 */
public final class TemplateCreateValidator {

    private TemplateCreateValidator() {
    }

    public static List<Validator<TemplateCreateFormBean>> create(I18nResolver i18nResolver, LicenseService licenseService,
            TemplateRepository templateRepository, TemplateScopeService scopeService, TemplateFormSupport formSupport,
            TemplateExtensionRegistry extensionRegistry, UnarchivedLinks templateHelper, ProjectManager projectManager,
            TemplateEntityService entityService, ProjectSettingsService projectFilter, PermissionService permissionService) {
        // The checks in this order. Licence and project come first, and the name is checked for
        // blank and length before it is looked up.
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                TemplateFormValidators.project(i18nResolver, projectManager, projectFilter, permissionService,
                        TemplateCreateFormBean::getProjectID),
                TemplateFormValidators.name(i18nResolver),
                bean -> templateRepository.countByName(bean.getName(), bean.getProjectID()) > 0
                        ? Optional.of(i18nResolver.getText(TemplateFormValidators.NAME_EXISTS, bean.getName()))
                        : Optional.empty(),
                TemplateFormValidators.scopes(i18nResolver, scopeService),
                TemplateFormValidators.file(i18nResolver, extensionRegistry),
                TemplateFormValidators.outputFormats(i18nResolver, formSupport, TemplateCreateFormBean::getFilename),
                TemplateFormValidators.breakType(i18nResolver, templateHelper, TemplateCreateFormBean::getFilename),
                TemplateFormValidators.entities(i18nResolver, entityService, TemplateCreateFormBean::getProjectID));
    }
}
