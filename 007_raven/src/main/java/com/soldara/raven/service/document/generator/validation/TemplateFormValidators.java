package com.soldara.raven.service.document.generator.validation;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.rest.internal.document.generator.beans.BaseFormBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.document.generator.TemplateEntityService;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks shared by the template form validators. Where the project or the template file of a form
 * is not in the form itself (updates), the caller passes how to find it.
 */
final class TemplateFormValidators {

    /**
     * Translation keys of the messages, resolved through the I18nResolver.
     */
    static final String NAME_EMPTY = "raven.docgen.template.validation.name.empty";
    static final String NAME_LENGTH = "raven.docgen.template.validation.name.length";
    static final String NAME_EXISTS = "raven.docgen.template.validation.name.exists";
    static final String SCOPES_EMPTY = "raven.docgen.template.validation.scopes.empty";
    static final String SCOPE_INVALID = "raven.docgen.template.validation.scope.invalid";
    static final String FILE_EMPTY = "raven.docgen.template.validation.file.empty";
    static final String FILE_EXTENSION_INVALID = "raven.docgen.template.validation.file.extension.invalid";
    static final String OUTPUT_FORMATS_EMPTY = "raven.docgen.template.validation.output.formats.empty";
    static final String OUTPUT_FORMAT_INVALID = "raven.docgen.template.validation.output.format.invalid";
    static final String DEFAULT_OUTPUT_FORMAT_INVALID = "raven.docgen.template.validation.default.output.format.invalid";
    static final String BREAK_TYPE_INVALID = "raven.docgen.template.validation.break.type.invalid";
    static final String ENTITIES_EMPTY = "raven.docgen.template.validation.entities.empty";
    static final String ENTITY_INVALID = "raven.docgen.template.validation.entity.invalid";
    static final String PROJECT_INVALID = "raven.docgen.invalid.project";
    static final String PROJECT_DISABLED = "raven.docgen.template.validation.project.disabled";
    static final String STORE_INSTALLED = "raven.docgen.template.validation.store.installed";

    /**
     * The longest name the template table holds.
     */
    static final int NAME_MAX_LENGTH = 50;

    private TemplateFormValidators() {
    }

    static <T extends BaseFormBean> Validator<T> name(I18nResolver i18nResolver) {
        return bean -> {
            // A blank name fails before the length check, so the length message never reports a
            // blank name.
            if (StringUtils.isBlank(bean.getName())) {
                return Optional.of(i18nResolver.getText(NAME_EMPTY));
            }
            // Length counts Java chars: 50 passes and 51 fails.
            if (bean.getName().length() > NAME_MAX_LENGTH) {
                return Optional.of(i18nResolver.getText(NAME_LENGTH, NAME_MAX_LENGTH));
            }
            return Optional.empty();
        };
    }

    static <T extends BaseFormBean> Validator<T> scopes(I18nResolver i18nResolver, TemplateScopeService scopeService) {
        return bean -> {
            final List<Long> scopes = bean.getScopes();
            // The scope list itself must not be null, because it is asked isEmpty without a check.
            if (scopes.isEmpty()) {
                return Optional.of(i18nResolver.getText(SCOPES_EMPTY));
            }
            // Only the first null or unknown id is reported; a null id shows as "null" in the
            // message.
            return scopes.stream()
                    .filter(scopeId -> scopeId == null || !scopeService.isValidScope(scopeId))
                    .findFirst()
                    .map(scopeId -> i18nResolver.getText(SCOPE_INVALID, String.valueOf(scopeId)));
        };
    }

    /**
     * The uploaded file must have a name with the extension of a template.
     */
    static <T extends BaseFormBean> Validator<T> file(I18nResolver i18nResolver, TemplateExtensionRegistry extensionRegistry) {
        return bean -> {
            // A file name without content, or content without a name, counts as no file.
            if (StringUtils.isBlank(bean.getFilename()) || bean.getInputStream() == null) {
                return Optional.of(i18nResolver.getText(FILE_EMPTY));
            }
            // The text after the last dot, or empty when there is none: "report.v2.docx" gives
            // "docx". The registry ignores case.
            final String extension = FilenameUtils.getExtension(bean.getFilename());
            return extensionRegistry.findByExtension(extension).isPresent()
                    ? Optional.empty()
                    : Optional.of(i18nResolver.getText(FILE_EXTENSION_INVALID, extension));
        };
    }

    /**
     * At least one output format, each one the template file can be exported to, and the default
     * output format among them.
     */
    static <T extends BaseFormBean> Validator<T> outputFormats(I18nResolver i18nResolver, TemplateFormSupport formSupport,
            Function<T, String> filename) {
        return bean -> {
            final List<String> formats = bean.getOutputFormats();
            // As with scopes, the list must not be null.
            if (formats.isEmpty()) {
                return Optional.of(i18nResolver.getText(OUTPUT_FORMATS_EMPTY));
            }
            // Empty when the file is no template, so then every chosen format fails.
            final List<String> allowed = formSupport.getOutputFormats(filename.apply(bean));
            final Optional<String> invalid = formats.stream()
                    .filter(format -> !allowed.contains(format))
                    .findFirst();
            if (invalid.isPresent()) {
                return Optional.of(i18nResolver.getText(OUTPUT_FORMAT_INVALID, invalid.get()));
            }
            // The default must be one of the chosen formats. A null default fails and shows as an
            // empty string in the message.
            return formats.contains(bean.getDefaultOutputFormat())
                    ? Optional.empty()
                    : Optional.of(i18nResolver.getText(DEFAULT_OUTPUT_FORMAT_INVALID,
                            StringUtils.defaultString(bean.getDefaultOutputFormat())));
        };
    }

    /**
     * A default break type that the template file allows; a form without one gets "Never" when
     * stored.
     */
    static <T extends BaseFormBean> Validator<T> breakType(I18nResolver i18nResolver, UnarchivedLinks templateHelper,
            Function<T, String> filename) {
        // A blank break type passes. Otherwise the file must allow it, and spreadsheet templates
        // allow only "Never".
        return bean -> StringUtils.isBlank(bean.getDefaultBreakType())
                || templateHelper.getBreakTypes(filename.apply(bean)).contains(bean.getDefaultBreakType())
                ? Optional.empty()
                : Optional.of(i18nResolver.getText(BREAK_TYPE_INVALID, bean.getDefaultBreakType()));
    }

    /**
     * At least one entity, each one the template's project can use.
     */
    static <T extends BaseFormBean> Validator<T> entities(I18nResolver i18nResolver, TemplateEntityService entityService,
            ToLongFunction<T> projectId) {
        return bean -> {
            final List<String> entities = bean.getEntities();
            if (entities.isEmpty()) {
                return Optional.of(i18nResolver.getText(ENTITIES_EMPTY));
            }
            // removeAll drops every copy of an available id, and the order of the form is kept, so
            // the first unavailable entity of the form is reported.
            final List<String> unavailable = new ArrayList<>(entities);
            unavailable.removeAll(entityService.getAvailableEntityIds(projectId.applyAsLong(bean), entities));
            return unavailable.stream()
                    .findFirst()
                    .map(entityId -> i18nResolver.getText(ENTITY_INVALID, entityId));
        };
    }

    /**
     * A project template needs a project that exists, where the document generator is on and that
     * the user may manage templates of; project id 0 holds the global templates.
     */
    static <T extends BaseFormBean> Validator<T> project(I18nResolver i18nResolver, ProjectManager projectManager,
            ProjectSettingsService projectFilter, PermissionService permissionService, ToLongFunction<T> projectId) {
        return bean -> {
            final long id = projectId.applyAsLong(bean);
            // Global templates skip every project check.
            if (id == 0L) {
                return Optional.empty();
            }
            final Project project = projectManager.getProjectObj(id);
            if (project == null) {
                return Optional.of(i18nResolver.getText(PROJECT_INVALID));
            }
            // A project with the document generator off fails before the permission check. Its
            // message names the project key.
            if (!projectFilter.isDocGenEnabled(id)) {
                return Optional.of(i18nResolver.getText(PROJECT_DISABLED, project.getKey()));
            }
            // A permission failure uses the generic permission message shared with the licence
            // check.
            return permissionService.hasDocgenProjectPermission(project)
                    ? Optional.empty()
                    : Optional.of(i18nResolver.getText(CommonValidators.PERMISSION_ERROR));
        };
    }
}
