/*
 * Manages Jira field configuration schemes, called contexts here, for two custom fields: the
 * test-type field and the precondition-type field. A boolean picks the field, the matching issue
 * type (Test or Precondition) and the custom field key. Create and update turn a request bean into
 * a FieldConfigScheme plus Jira issue contexts, validate it, write it through
 * FieldConfigSchemeManager and then refresh the field caches. Copy takes a scheme on one field and
 * creates or updates a matching scheme on the other field through those same two methods, then
 * rebuilds the option types on the target. Query methods resolve a context's project ids and root
 * option ids and pass them to ContextRepository; results and errors come back as OperationResult
 * values with localized messages.
 */
package com.soldara.raven.service.customtesttype.impl;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.ImmutableCustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.repository.CustomTestTypeRepository;
import com.soldara.raven.repository.customTestType.ContextRepository;
import com.soldara.raven.rest.internal.customtesttype.bean.CopyTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateContextBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CustomTestTypeConfigBean;
import com.soldara.raven.rest.internal.customtesttype.bean.OptionInfoBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateContextBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.customtesttype.ContextManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextManagerImpl implements ContextManager {

    private static final Logger logger = LoggerFactory.getLogger(ContextManagerImpl.class);

    private final FieldManager fieldManager;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final ConstantsManager constantsManager;
    private final CustomFieldManager customFieldManager;
    private final ProjectManager projectManager;
    private final OptionsManager optionsManager;
    private final RavenIssueTypeService issueTypeService;
    private final CustomTestTypeManager customTestTypeManager;
    private final CustomTestTypeRepository customTestTypeRepository;
    private final I18nHelper i18nHelper;
    private final ContextRepository contextRepository;

    public ContextManagerImpl(FieldManager fieldManager,
                              FieldConfigSchemeManager fieldConfigSchemeManager,
                              ConstantsManager constantsManager,
                              CustomFieldManager customFieldManager,
                              ProjectManager projectManager,
                              OptionsManager optionsManager,
                              RavenIssueTypeService issueTypeService,
                              I18nHelper i18nHelper,
                              ContextRepository contextRepository,
                              CustomTestTypeManager customTestTypeManager,
                              CustomTestTypeRepository customTestTypeRepository) {
        this.fieldManager = fieldManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.constantsManager = constantsManager;
        this.customFieldManager = customFieldManager;
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.customTestTypeRepository = customTestTypeRepository;
        this.i18nHelper = i18nHelper;
        this.contextRepository = contextRepository;
        this.optionsManager = optionsManager;
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public OperationResult<Long> createContext(CreateContextBean input, boolean ignoreProjectAssociations) {

        try {
            // validateCreate runs even when ignoreProjectAssociations is true, so the field-exists
            // and single-global-context checks always apply; only the project check below can be
            // skipped.
            var errorMessage = validateCreate(input);

            if (errorMessage.isPresent()) {
                return OperationResult.fail(errorMessage.get());
            }

            // A null description becomes an empty string before the scheme is built.
            var description = Optional.ofNullable(input.getDescription())
                .orElse("");

            var fieldConfigScheme = new FieldConfigScheme.Builder()
                .setName(input.getName())
                .setDescription(description)
                .toFieldConfigScheme();

            // The configurable field is needed for both the project check and the scheme creation,
            // so a missing field stops the request before anything is written.
            var mayBeConfigurableField = getConfigurableField(input.isTestType());
            if (!mayBeConfigurableField.isPresent()) {
                return OperationResult.fail(i18nHelper
                    .getText("public-rest-api.error.context.error-creating-configurable-field"));
            }

            if (!ignoreProjectAssociations) {
                final var errorMessage2 = validateProjects(input, mayBeConfigurableField.get());
                if (errorMessage2.isPresent()) {
                    return OperationResult.fail(errorMessage2.get());
                }
            }

            // When the input is global the project ids are not what scopes the context; otherwise
            // the listed project ids become the issue contexts.
            var jiraContext = CustomFieldUtils.buildJiraIssueContexts(input.isGlobal(), input.getProjectIds(), projectManager);

            // The new scheme is limited to one issue type: Test for the test-type field,
            // Precondition otherwise. If that issue type cannot be found, the request fails and
            // nothing is created.
            var mayBeIssueTypes = getIssueTypes(input);
            if (!mayBeIssueTypes.isPresent()) {
                return OperationResult.fail(i18nHelper.getText("public-rest-api.error.context.error-getting-issue-type"));
            }

            var createdFieldConfigScheme = fieldConfigSchemeManager.createFieldConfigScheme(fieldConfigScheme,
                jiraContext, mayBeIssueTypes.get(), mayBeConfigurableField.get());
            if (createdFieldConfigScheme == null) {
                return OperationResult.fail(i18nHelper
                    .getText("public-rest-api.error.context.error-creating-field-config-scheme"));
            }
            // Caches are refreshed only after a successful write, so FieldManager and
            // CustomFieldManager see the new scheme on their next lookup.
            refreshCaches();
            return OperationResult.success(createdFieldConfigScheme.getId());

        }
        catch (Exception err) {
            logger.error("Error creating field config scheme", err);
            return OperationResult.fail(i18nHelper
                .getText("public-rest-api.error.context.error-creating-field-config-scheme"));
        }
    }

    @Override
    public OperationResult<CustomTestTypeConfigBean> getContextInfo(boolean isTestType) {
        try {
            final var customField = getConfigurableField(isTestType);
            final var customFieldFilter = CustomFieldUtil
                .getCustomFieldSafe(getCustomFieldKey(isTestType));

            if (!customField.isPresent())
                return OperationResult.fail(i18nHelper
                    .getText("public-rest-api.error.context.error-creating-configurable-field"));

            if (!customFieldFilter.isPresent())
                return OperationResult
                    .fail(i18nHelper.getText("public-rest-api.error.context.error-creating-configurable-field"));

            var allProjects = getAllProjectBeans();
            var unassociatedProjects = filterUnassociatedProjects(allProjects, customField.get());
            var contextInfo = new CustomTestTypeConfigBean(
                allProjects,
                unassociatedProjects,
                !customFieldFilter.get().isAllProjects());

            return OperationResult.success(contextInfo);

        }
        catch (Exception err) {
            logger.error("Error getting context info bean", err);
            return OperationResult.fail(i18nHelper
                .getText("public-rest-api.error.context.error-creating-field-config-scheme"));
        }
    }

    @Override
    public OperationResult<CopyTestTypeBean> getCopyInfo(boolean isTestType) {
        try {
            final var customFieldFilter = CustomFieldUtil
                .getCustomFieldSafe(getCustomFieldKey(isTestType));

            if (!customFieldFilter.isPresent())
                return OperationResult
                    .fail(i18nHelper.getText("public-rest-api.error.context.error-creating-configurable-field"));

            // Looks for the field's global scheme. If found, the result is (true, that scheme's
            // id); if not, it is (false, -1), so a caller must check the flag before using the id.
            return customFieldFilter
                .get()
                .getConfigurationSchemes()
                .stream()
                .filter(FieldConfigScheme::isAllProjects)
                .findFirst()
                .map(scheme -> OperationResult
                    .success(new CopyTestTypeBean(true, scheme.getId())))
                .orElseGet(() -> OperationResult.success(new CopyTestTypeBean(false, -1l)));

        }
        catch (Exception err) {
            logger.error("Error getting context info bean", err);
            return OperationResult.fail(i18nHelper
                .getText("public-rest-api.error.context.error-creating-field-config-scheme"));
        }
    }

    @Override
    public OperationResult<Boolean> deleteContext(long contextId) {
        try {
            var fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(contextId);
            if (fieldConfigScheme == null) {
                return OperationResult.fail(i18nHelper.getText("raven-admin-update-test-type-context-not-found", contextId));
            }

            // Option types are read from the scheme's config, so they are removed while the scheme
            // still exists and before the scheme itself is deleted.
            removeOptionTypes(fieldConfigScheme);
            fieldConfigSchemeManager.removeFieldConfigScheme(contextId);
            refreshCaches();
            return OperationResult.success(true);

        } catch (Exception err) {
            logger.error("An error occurred when deleting a context", err);
            return OperationResult.fail(i18nHelper
              .getText("raven-admin-delete-test-type-context.error"));
        }
    }

    /**
     * Rejects a request when its custom field cannot be resolved. Also rejects a global request
     * when the field already reports isAllProjects, which keeps a second global context from being
     * created.
     */
    private Optional<String> validateCreate(CreateContextBean input) {
        var customField = getCustomField(input.isTestType());
        if (!customField.isPresent()) {
            return Optional.of(i18nHelper.getText("raven.import-exec-results.invalid-custom-field",
                getCustomFieldKey(input.isTestType()).getName()));
        }

        if (input.isGlobal() && customField.get().isAllProjects()) {
            return Optional.of(i18nHelper.getText("raven-admin-create-test-type-context-is-global.error"));
        }

        return Optional.empty();
    }

    /**
     * Same checks as validateCreate, except that a global request is allowed when the scheme being
     * updated is itself the global one. That way a global context can be renamed without tripping
     * its own check.
     */
    private Optional<String> validateUpdate(CreateContextBean input, FieldConfigScheme fieldConfigScheme) {
        var customField = getCustomField(input.isTestType());
        if (!customField.isPresent()) {
            return Optional.of(i18nHelper.getText("raven.import-exec-results.invalid-custom-field",
                getCustomFieldKey(input.isTestType()).getName()));
        }

        if (input.isGlobal() && customField.get().isAllProjects() && !fieldConfigScheme.isAllProjects()) {
            return Optional.of(i18nHelper.getText("raven-admin-create-test-type-context-is-global.error"));
        }

        return Optional.empty();
    }

    /**
     * Each selected project must be one the field is not yet associated with. Example: projects
     * {10, 11, 12} with the field tied to {11}; selecting [10, 11] fails because 11 is not
     * available, while selecting [10, 12] or nothing passes.
     */
    private Optional<String> validateProjects(CreateContextBean input, ConfigurableField configurableField) {
        final var allProjects = getAllProjectBeans();
        final var availableProjects = filterUnassociatedProjects(allProjects, configurableField);
        final var availableProjectIds = availableProjects
            .stream()
            .map(RavenProjectBean::getPid)
            .collect(Collectors.toSet());

        final var selectedProjects = Arrays.stream(input.getProjectIds());

        if (selectedProjects.filter(selected -> !availableProjectIds.contains(selected))
            .findAny()
            .isPresent()) {
            return Optional
                .of(i18nHelper.getText("raven-admin-create-test-type-context-projects-already-associated.error"));
        }

        return Optional.empty();
    }

    /**
     * Wraps every project from ProjectManager in a RavenProjectBean; the result is a set, so its
     * order is not kept.
     */
    private Set<RavenProjectBean> getAllProjectBeans() {
        return projectManager
            .getProjectObjects()
            .stream()
            .map(RavenProjectBean::new)
            .collect(Collectors.toSet());
    }

    /**
     * Keeps the projects whose pid is not among the field's associated project ids. Ids are
     * compared, not bean equality.
     */
    private Set<RavenProjectBean> filterUnassociatedProjects(Set<RavenProjectBean> allProjects,
                                                             ConfigurableField<?> configurableField) {
        var associatedProjectsIds = configurableField
            .getAssociatedProjectObjects()
            .stream()
            .map(Project::getId)
            .collect(Collectors.toSet());

        return allProjects
            .stream()
            .filter(project -> !associatedProjectsIds.contains(project.getPid()))
            .collect(Collectors.toSet());
    }

    @Override
    public OperationResult<Long> updateContext(UpdateContextBean input, boolean ignoreProjectAssociations) {
        try {
            final var mayBeConfigurableField = getConfigurableField(input.isTestType());

            if (!mayBeConfigurableField.isPresent()) {
                return OperationResult.fail(i18nHelper
                    .getText("public-rest-api.error.context.error-creating-configurable-field"));
            }

            var olderFieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(input.getId());

            if (olderFieldConfigScheme == null) {
                return OperationResult
                    .fail(i18nHelper.getText("raven-admin-update-test-type-context-not-found", input.getId()));
            }

            // When project associations are ignored, as in a copy, the global-context check in
            // validateUpdate is skipped as well.
            if (!ignoreProjectAssociations) {
                final var errorMessage = validateUpdate(input, olderFieldConfigScheme);
                if (errorMessage.isPresent()) {
                    return OperationResult.fail(errorMessage.get());
                }
            }

            // Starting the builder from the stored scheme keeps its id and its other settings;
            // only the name and description are overridden.
            var newFieldConfigScheme = new FieldConfigScheme.Builder(olderFieldConfigScheme)
                .setName(input.getName())
                .setDescription(input.getDescription())
                .toFieldConfigScheme();

            var jiraContext = CustomFieldUtils.buildJiraIssueContexts(input.isGlobal(), input.getProjectIds(), projectManager);

            fieldConfigSchemeManager.updateFieldConfigScheme(newFieldConfigScheme, jiraContext,
                mayBeConfigurableField.get());

            refreshCaches();
            return OperationResult.success(olderFieldConfigScheme.getId());

        }
        catch (Exception err) {
            logger.error("Error updating field config scheme", err);
            return OperationResult.fail(i18nHelper
                .getText("public-rest-api.error.context.error-updating-field-config-scheme"));
        }
    }

    @Override
    public OperationResult<Long> copyContext(long copyContextId) {
        try {
            FieldConfigScheme copyFieldConfigScheme = fieldConfigSchemeManager
                .getFieldConfigScheme(copyContextId);

            if (copyFieldConfigScheme == null) {
                return OperationResult.fail(
                    i18nHelper.getText("raven-admin-update-test-type-context-not-found", copyContextId));
            }

            // The source field is compared by numeric id with the test-type field. Any failure in
            // this lookup, such as a missing field or a field that is not an ImmutableCustomField,
            // ends in the catch block and the generic copy error.
            ConfigurableField customField = copyFieldConfigScheme.getField();
            boolean isTestType = Objects
                .requireNonNull(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE))
                .getIdAsLong()
                .equals(((ImmutableCustomField) customField).getIdAsLong());
            // the copy goes to the other custom field (test type <-> precondition type)
            boolean isPrecondition = !isTestType;
            // getConfigurableField takes an isTestType flag, so passing !isTestType resolves the
            // opposite field. Example: copying from the test-type field resolves the
            // precondition-type field.
            var mayBeConfigurableField = getConfigurableField(isPrecondition);

            if (!mayBeConfigurableField.isPresent()) {
                return OperationResult.fail(i18nHelper
                    .getText("public-rest-api.error.context.error-creating-configurable-field"));
            }

            // The source's own isTestType is passed; createOrUpdateScheme negates it when it
            // builds the bean, so the bean names the target field.
            var result = createOrUpdateScheme(copyFieldConfigScheme,
                mayBeConfigurableField.get(),
                copyFieldConfigScheme.isAllProjects(),
                isTestType);

            if (result.failed()) {
                return OperationResult.fail(result.getMessage());
            }

            // The target context is loaded again by id because createOrUpdateScheme returns only
            // the id.
            final FieldConfigScheme createdContext = fieldConfigSchemeManager.getFieldConfigScheme(result.get());
            // The target may be an existing scheme that already has options, so its type records
            // are deleted before the source's types are copied in.
            removeOptionTypes(createdContext);
            copyOptionTypes(copyFieldConfigScheme, createdContext);
            refreshCaches();
            return OperationResult.success(createdContext.getId());

        } catch (Exception err) {
            logger.error("An error occurred when copying a context", err);
            return OperationResult.fail(i18nHelper
              .getText("raven-admin-copy-test-type-context.error"));
        }
    }

    /**
     * Deletes the custom test type record for every option in the scheme's single config, child
     * options included, since getOptions is not limited to root options.
     */
    private void removeOptionTypes(FieldConfigScheme scheme) {
        optionsManager.getOptions(scheme.getOneAndOnlyConfig()).forEach(op ->
          customTestTypeManager.deleteType(op.getOptionId())
        );
    }

    /**
     * Only options that have a stored CustomTestTypeKind are copied. An option without a
     * repository entry is skipped and no target option is created for it.
     */
    private void copyOptionTypes(FieldConfigScheme fromScheme, FieldConfigScheme toScheme) {
        var fromOptions = optionsManager.getOptions(fromScheme.getOneAndOnlyConfig());
        fromOptions.forEach(op ->
            customTestTypeRepository.findByOptionId(op.getOptionId())
              .ifPresent(
                customTestTypeKind ->
                  customTestTypeManager.copyOption(
                    fromScheme.getOneAndOnlyConfig(),
                    toScheme.getOneAndOnlyConfig(),
                    op,
                    customTestTypeKind)
              ));
    }

    /**
     * Picks an existing scheme on the target field to update, or creates a new one, and forwards
     * to createContext or updateContext with project checks disabled. The same name is the match
     * key, and at most one global scheme is looked up.
     */
    private OperationResult<Long> createOrUpdateScheme(FieldConfigScheme newFieldConfigScheme,
                                                       ConfigurableField configurableField,
                                                       boolean isAllProjects,
                                                       boolean testType) {

        var existingSchemes = fieldConfigSchemeManager.getConfigSchemesForField(configurableField);
        var selectedSchemeQuery = existingSchemes
            .stream()
            .filter(s -> newFieldConfigScheme.getName().equals(s.getName()))
            .findAny();

        var globalSchemeQuery = existingSchemes
            .stream()
            .filter(FieldConfigScheme::isAllProjects)
            .findAny();

        var selectedScheme = selectedSchemeQuery.orElse(null);

        // Worked cases: a non-global copy named "A" updates the target's non-global "A", but
        // creates a new context if "A" is global or missing. A global copy updates the target's
        // global scheme if there is one, otherwise an existing "A", and creates a new context only
        // when neither exists.
        boolean needsNewScheme = needsNewScheme(isAllProjects, selectedScheme, globalSchemeQuery.isPresent());

        if (needsNewScheme) {
            // The project ids come from the source scheme, and !testType marks the bean for the
            // target field. A failure from createContext, such as the global check, is passed on
            // with its message.
            var contextParams = new CreateContextBean(newFieldConfigScheme.getName(),
                newFieldConfigScheme.getAssociatedProjectIds().toArray(new Long[0]),
                !testType,
                newFieldConfigScheme.getDescription(),
                isAllProjects);

            var opResult = createContext(contextParams, true);
            if (opResult.failed())
                return OperationResult.fail(opResult.getMessage());

            return OperationResult.success(opResult.get());

        }
        else {

            // A global copy prefers the existing global scheme, which then takes the source's
            // name. In every other path that reaches here, needsNewScheme guarantees the
            // same-named scheme exists, so get() has a value.
            var schemeId = newFieldConfigScheme.isAllProjects() && globalSchemeQuery.isPresent()
                ? globalSchemeQuery.get().getId()
                : selectedSchemeQuery.get().getId();

            var contextParams = new UpdateContextBean(schemeId,
                newFieldConfigScheme.getName(),
                newFieldConfigScheme.getAssociatedProjectIds().toArray(new Long[0]),
                !testType,
                newFieldConfigScheme.getDescription(),
                isAllProjects);

            var opResult = updateContext(contextParams, true);

            if (opResult.failed())
                return OperationResult.fail(opResult.getMessage());

            return OperationResult.success(opResult.get());
        }
    }

    // A global copy reuses the existing global or same-named scheme; otherwise only a
    // non-global scheme with the same name is reused.
    private boolean needsNewScheme(boolean isAllProjects, FieldConfigScheme selectedScheme, boolean globalSchemeIsPresent) {
        if (isAllProjects) {
            return !globalSchemeIsPresent && null == selectedScheme;
        }
        else {
            // A same-named scheme that is global cannot take a project-scoped copy, so a new
            // context is created instead of turning the global one into a project context.
            return null == selectedScheme || selectedScheme.isAllProjects();
        }
    }

    /**
     * Both caches are cleared after each scheme change so later lookups of fields and their
     * schemes reflect the change.
     */
    private void refreshCaches() {
        fieldManager.refresh();
        customFieldManager.clear();
    }

    /**
     * Resolves the custom field by key, then asks FieldManager for the configurable field with
     * that string id. The result is empty if either lookup finds nothing.
     */
    private Optional<ConfigurableField> getConfigurableField(boolean isTestType) {
        return CustomFieldUtil.getCustomFieldSafe(getCustomFieldKey(isTestType))
            .map(customField -> customField.getId())
            .flatMap(id -> Optional.ofNullable(fieldManager.getConfigurableField(id)));
    }

    private Optional<CustomField> getCustomField(boolean isTestType) {
        return CustomFieldUtil.getCustomFieldSafe(getCustomFieldKey(isTestType));
    }

    /**
     * Builds a one-element list of issue types from the Test or Precondition issue type's id, or
     * returns empty if the service cannot find that type.
     */
    private Optional<List<IssueType>> getIssueTypes(CreateContextBean input) {
        return issueTypeService.safeGetIssueType(getIssueTypeKey(input.isTestType()))
            .map(IssueConstant::getId)
            .map(id -> new String[] { id })
            .map(ids -> CustomFieldUtils.buildIssueTypes(constantsManager, ids));
    }

    private RavenIssueType getIssueTypeKey(boolean isTestType) {
        if (isTestType)
            return RavenIssueType.TEST;
        else
            return RavenIssueType.PRECONDITION;
    }

    private CustomFieldKey getCustomFieldKey(boolean isTestType) {
        if (isTestType)
            return CustomFieldKey.TEST_TYPE;
        else
            return CustomFieldKey.PRECONDITION_TYPE;
    }

    @Override
    public OperationResult<Boolean> validateTestTypeOptions(boolean testType, long contextId) {

        var scheme = fieldConfigSchemeManager.getFieldConfigScheme(contextId);

        if (scheme == null) {
            return OperationResult.fail(i18nHelper.getText("raven-admin-update-test-type-context-not-found", contextId));
        }

        // For a global scheme the project list is computed from the field selected by the caller's
        // testType, not from the scheme's own field.
        var projectIds = scheme.isAllProjects() ?
            getAllProjectIds(testType) : scheme.getAssociatedProjectIds();

        var optionIds = getRootOptionIds(scheme);

        if (testType) {
            return checkAssociations(projectIds, optionIds);
        } else {
            return checkPreconditions(projectIds, optionIds);
        }
    }

    /**
     * For the test-type field only the project and option ids are needed; the repository result is
     * wrapped as a success.
     */
    private OperationResult<Boolean> checkAssociations(List<Long> projectIds,
                                                       List<Long> optionIds) {

        return OperationResult.success(
            contextRepository.hasInvalidTestTypeOptions(projectIds, optionIds)
        );
    }

    /**
     * The precondition check also needs the Precondition issue type and the precondition-type
     * field's numeric id. A missing issue type fails with no message, while a missing field fails
     * with the invalid-field message.
     */
    private OperationResult<Boolean> checkPreconditions(List<Long> projectIds,
                                                        List<Long> optionIds) {

        final IssueType preconditionIssueType = issueTypeService.getIssueType(RavenIssueType.PRECONDITION);

        if (preconditionIssueType == null) {
            logger.error("Issue Type Pre condition not found");
            return OperationResult.fail();
        }

        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.PRECONDITION_TYPE)
            .map(CustomField::getIdAsLong)
            .map(customFieldId -> contextRepository.hasInvalidPreconditionTypeOptions(
                projectIds, customFieldId, optionIds, preconditionIssueType
            ))
            .map(OperationResult::success)
            .orElseGet(() ->
                OperationResult.fail(i18nHelper.getText("raven.import-exec-results.invalid-custom-field",
                    CustomFieldKey.PRECONDITION_TYPE.getName()))
            );
    }

    @Override
    public OperationResult<List<OptionInfoBean>> getOptionInfos(boolean testType, long contextId) {

        return Optional.ofNullable(fieldConfigSchemeManager.getFieldConfigScheme(contextId))
                       .map(
                           scheme ->  getOptionMappings(testType, scheme)
                       )
                       .filter(OperationResult::isSuccessful)
                       .map(OperationResult::get)
                       .map(this::toOptionInfos)
                       .map(OperationResult::success)
                       .orElseGet(() ->
                           OperationResult.fail(i18nHelper.getText(
                               "raven-admin-update-test-type-context-not-found", contextId)));

    }

    /**
     * Each map entry becomes one OptionInfoBean. The list follows the map's iteration order, which
     * the repository decides.
     */
    private List<OptionInfoBean> toOptionInfos(Map<Long, Set<Long>> optionMappings) {
        return optionMappings.entrySet()
                           .stream()
                           .map(entry -> toOptionInfo(entry.getKey(), entry.getValue()))
                           .collect(Collectors.toList());
    }

    /**
     * An option id with no stored Option gives a bean with a null value and kind but still lists
     * its projects. An option with no recorded kind is reported as UNSTRUCTURED.
     */
    private OptionInfoBean toOptionInfo(Long optionId, Set<Long> projectIds) {

        final Optional<Option> mayBeOption = Optional.ofNullable(optionId)
                                                     .map(optionsManager::findByOptionId);

        if (!mayBeOption.isPresent()) {
            return new OptionInfoBean(optionId, null, null, projectIds);
        }

        final CustomTestTypeKind kind = customTestTypeManager
                .findKind(optionId)
                .orElse(CustomTestTypeKind.UNSTRUCTURED);

        return new OptionInfoBean(optionId,
                    mayBeOption.get().getValue(),
                    kind.getValue(),
                    projectIds);
    }


    @Override
    public OperationResult<Map<Long, Set<Long>>> getOptionMappings(boolean testType,
                                                                   FieldConfigScheme scheme) {

        List<Long> projectIds = scheme.isAllProjects() ?
            getAllProjectIds(testType) : scheme.getAssociatedProjectIds();

        List<Long> optionIds = getRootOptionIds(scheme);

        if (testType) {
            return getTestOptionMappings(projectIds, optionIds);
        } else {
            return getPreconditionOptionMappings(projectIds, optionIds);
        }
    }

    private OperationResult<Map<Long, Set<Long>>> getTestOptionMappings(List<Long> projectIds,
                                                                        List<Long> optionIds) {

        return OperationResult.success(
                contextRepository.getTestTypeOptionMappings(projectIds, optionIds)
        );
    }

    /**
     * Fails without a message when the Precondition issue type is missing, and logs and fails with
     * the invalid-field message when the precondition-type field is missing.
     */
    private OperationResult<Map<Long, Set<Long>>> getPreconditionOptionMappings(List<Long> projectIds,
                                                                               List<Long> optionIds) {

        final IssueType preconditionIssueType = issueTypeService.getIssueType(RavenIssueType.PRECONDITION);

        if (preconditionIssueType == null) {
            logger.error("Issue Type Pre condition not found");
            return OperationResult.fail();
        }

        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.PRECONDITION_TYPE)
                .map(CustomField::getIdAsLong)
                .map(customFieldId -> contextRepository.getPreconditionTypeOptionMappings(
                        projectIds, customFieldId, optionIds, preconditionIssueType
                ))
                .map(OperationResult::success)
                .orElseGet(() -> {
                    logger.error("It was not possible to find custom field pre condition type");
                    return OperationResult.fail(i18nHelper.getText("raven.import-exec-results.invalid-custom-field",
                            CustomFieldKey.PRECONDITION_TYPE.getName()));
                    }
                );
    }

    @Override
    public List<Long> getProjectIds(boolean testType, long contextId) {

        FieldConfigScheme scheme = fieldConfigSchemeManager.getFieldConfigScheme(contextId);

        if (scheme == null) {
            logger.error("Context with id {} does not exist", contextId);
            return Collections.emptyList();
        }

        return scheme.isAllProjects() ?
                getAllProjectIds(testType) : scheme.getAssociatedProjectIds();
    }

    @Override
    public int countMatchingOptions(boolean testType, long rootId, List<Long> projectIds) {
        var validProjectIds = getProjectIds(testType, rootId);

        return testType ?
            contextRepository.countTestTypeOptions(projectIds, validProjectIds) :
            contextRepository.countPreconditionTypeOptions(
                projectIds,
                CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.PRECONDITION_TYPE).map(CustomField::getIdAsLong).orElse(null),
                validProjectIds,
                issueTypeService.safeGetIssueType(RavenIssueType.PRECONDITION).orElse(null)
            );
    }

    /**
     * Only root options are collected, and a scheme with no single config yields an empty list.
     */
    private List<Long> getRootOptionIds(FieldConfigScheme scheme) {
        return Optional.ofNullable(scheme.getOneAndOnlyConfig())
                .map(optionsManager::getOptions)
                .map(Options::getRootOptions)
                .map(this::toOptionIds)
                .orElseGet(Collections::emptyList);
    }

    private List<Long> toOptionIds(List<Option> options) {
        return options.stream()
                .map(Option::getOptionId)
                .collect(Collectors.toList());
    }

    /**
     * Resolves the field for testType and lists the projects not associated with it; if the field
     * is missing, the error is logged and the list is empty.
     */
    private List<Long> getAllProjectIds(boolean testType) {
        return getConfigurableField(testType)
                .map(this::getUnassociatedProjectIds)
                .orElseGet(() -> {
                    logger.error("Custom field is not present hence is not possible to validate if there are " +
                            "invalid options");
                    return Collections.emptyList();
                });
    }

    /**
     * Unlike filterUnassociatedProjects, this returns plain ids in a list, in ProjectManager's
     * order.
     */
    private List<Long> getUnassociatedProjectIds(ConfigurableField<?> configurableField) {
        Set<Long> associatedProjects = configurableField.getAssociatedProjectObjects()
                .stream()
                .map(Project::getId)
                .collect(Collectors.toSet());

        return projectManager.getProjectObjects()
                .stream()
                .map(Project::getId)
                .filter(project -> !associatedProjects.contains(project))
                .collect(Collectors.toList());
    }
}
