package com.soldara.raven.service.document.generator.validation;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.document.generator.TemplateEntityService;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The checks of a template installed from the store: those of an uploaded template, and the store
 * template not installed in the project yet.
 */
public final class TemplateStoreValidator {

    private TemplateStoreValidator() {
    }

    /**
     * Builds the checks in the order their errors are reported. Every check runs even after one
     * fails, so a form can get several errors at once.
     */
    public static List<Validator<TemplateStoreFormBean>> create(I18nResolver i18nResolver, LicenseService licenseService,
            TemplateRepository templateRepository, TemplateScopeService scopeService, TemplateFormSupport formSupport,
            TemplateExtensionRegistry extensionRegistry, UnarchivedLinks templateHelper, ProjectManager projectManager,
            TemplateEntityService entityService, ProjectSettingsService projectFilter, PermissionService permissionService) {
        // The inline checks reject a store template whose store ID already belongs to a template
        // of the project, and any name already taken in the project. Objects.equals treats two
        // null store IDs as a match.
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                TemplateFormValidators.project(i18nResolver, projectManager, projectFilter, permissionService,
                        TemplateStoreFormBean::getProjectID),
                bean -> templateRepository.findByProject(bean.getProjectID()).stream()
                        .anyMatch(template -> Objects.equals(template.getTemplateStoreId(), bean.getTemplateStoreID()))
                        ? Optional.of(i18nResolver.getText(TemplateFormValidators.STORE_INSTALLED, bean.getName()))
                        : Optional.empty(),
                TemplateFormValidators.name(i18nResolver),
                bean -> templateRepository.countByName(bean.getName(), bean.getProjectID()) > 0
                        ? Optional.of(i18nResolver.getText(TemplateFormValidators.NAME_EXISTS, bean.getName()))
                        : Optional.empty(),
                TemplateFormValidators.scopes(i18nResolver, scopeService),
                TemplateFormValidators.file(i18nResolver, extensionRegistry),
                TemplateFormValidators.outputFormats(i18nResolver, formSupport, TemplateStoreFormBean::getFilename),
                TemplateFormValidators.breakType(i18nResolver, templateHelper, TemplateStoreFormBean::getFilename),
                TemplateFormValidators.entities(i18nResolver, entityService, TemplateStoreFormBean::getProjectID));
    }
}
