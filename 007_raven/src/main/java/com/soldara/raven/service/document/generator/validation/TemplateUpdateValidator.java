package com.soldara.raven.service.document.generator.validation;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;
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
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * The checks of a changed template: those of an uploaded template, against the project of the
 * stored template, with its file unless the form brings a new one. A template that is not stored
 * is not checked here; the update reports it as not found.
 */
public final class TemplateUpdateValidator {

    private TemplateUpdateValidator() {
    }

    public static List<Validator<TemplateUpdateFormBean>> create(I18nResolver i18nResolver, LicenseService licenseService,
            TemplateRepository templateRepository, TemplateScopeService scopeService, TemplateFormSupport formSupport,
            TemplateExtensionRegistry extensionRegistry, UnarchivedLinks templateHelper, ProjectManager projectManager,
            TemplateEntityService entityService, ProjectSettingsService projectFilter, PermissionService permissionService) {
        // The project comes from the stored template, never the form, so an update cannot move a
        // template to another project. It is 0 when the ID is not stored.
        final ToLongFunction<TemplateUpdateFormBean> projectId = bean -> templateRepository.findById(bean.getID())
                .map(Template::getProjectID)
                .orElse(0L);
        // A new upload is checked by its own file name; without one, the stored file name is used.
        // It is "" when the template is not stored.
        final Function<TemplateUpdateFormBean, String> filename = bean -> bean.getInputStream() != null
                ? bean.getFilename()
                : templateRepository.findById(bean.getID()).map(Template::getFilename).orElse("");
        // The checks that need the stored template are wrapped in whenStored, so a missing
        // template gets no errors from them. The name check skips the template's own ID, so
        // keeping the name passes; the comparison is case-sensitive. The file is only checked when
        // a new one is sent.
        return Arrays.asList(
                CommonValidators.license(i18nResolver, licenseService),
                whenStored(templateRepository, TemplateFormValidators.project(i18nResolver, projectManager, projectFilter,
                        permissionService, projectId)),
                TemplateFormValidators.name(i18nResolver),
                whenStored(templateRepository, bean -> templateRepository.findByProject(projectId.applyAsLong(bean)).stream()
                        .anyMatch(template -> template.getID() != bean.getID() && template.getName().equals(bean.getName()))
                        ? Optional.of(i18nResolver.getText(TemplateFormValidators.NAME_EXISTS, bean.getName()))
                        : Optional.empty()),
                TemplateFormValidators.scopes(i18nResolver, scopeService),
                bean -> bean.getInputStream() != null
                        ? TemplateFormValidators.<TemplateUpdateFormBean>file(i18nResolver, extensionRegistry).validate(bean)
                        : Optional.empty(),
                whenStored(templateRepository, TemplateFormValidators.outputFormats(i18nResolver, formSupport, filename)),
                whenStored(templateRepository, TemplateFormValidators.breakType(i18nResolver, templateHelper, filename)),
                whenStored(templateRepository, TemplateFormValidators.entities(i18nResolver, entityService, projectId)));
    }

    /**
     * Runs the check only when a template with the bean's ID is stored, otherwise passes. Each
     * wrapped check looks the template up again, and so do projectId and filename.
     */
    private static Validator<TemplateUpdateFormBean> whenStored(TemplateRepository templateRepository,
            Validator<TemplateUpdateFormBean> validator) {
        return bean -> templateRepository.findById(bean.getID()).isPresent() ? validator.validate(bean) : Optional.empty();
    }
}
