/*
 * Provides the admin operations behind the custom test type pages: listing, creating, ranking,
 * editing, toggling, defaulting and deleting the selectable values of the "testType" and
 * "preConditionType" custom fields, each within one field context (a FieldConfigScheme). Each
 * public method first checks admin permission, then resolves the field from its string key and a
 * context from an id, and hands the actual change to CustomTestTypeManager on the context's single
 * FieldConfig. Results come back either as a ServiceResultBean carrying a value or an error
 * reason, or as a bare ErrorCollection that is empty on success. Deleting an option and applying
 * an integrity map also rewrite the values already stored on issues, through JiraIssueDAO,
 * TestVersionManager and the field type's event-free updater.
 */
package com.soldara.raven.service.customtesttype.impl;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customtesttype.ContextProjects;
import com.soldara.raven.beans.customtesttype.ContextTestTypeBean;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.customfield.WithoutEventsUpdater;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.repository.CustomTestTypeRepository;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.internal.customtesttype.bean.CreateCustomTestTypeBean;
import com.soldara.raven.rest.internal.customtesttype.bean.IntegrityMapBean;
import com.soldara.raven.rest.internal.customtesttype.bean.IntegrityOptionBean;
import com.soldara.raven.rest.internal.customtesttype.bean.UpdateCustomTestTypeRankBean;
import com.soldara.raven.rest.internal.customtesttype.action.MoveAction;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.customtesttype.ContextManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; every collaborator arrives through the constructor and each
 * call works only from its arguments and what the managers return.
 */
public class CustomTestTypeServiceImpl implements CustomTestTypeService {

    private final static Logger logger = LoggerFactory.getLogger(CustomTestTypeServiceImpl.class);

    /**
     * Inclusive upper bound on option text length checked by validateOptionValue: a 255-character
     * value is accepted, a 256-character value is rejected before any lookup of existing options.
     */
    public static final int maxOptionLength = 255;

    /**
     * The collaborator fields are final and set once in the constructor, so they can be shared
     * across calls.
     */
    private final I18nHelper i18nHelper;
    private final PermissionService permissionService;
    private final CustomTestTypeManager customTestTypeManager;
    private final OptionsManager optionsManager;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final CustomTestTypeRepository customTestTypeRepository;
    private final TestVersionManager testVersionManager;
    private final JiraIssueDAO jiraIssueDAO;
    private final ContextManager contextManager;
    private final IssueManager issueManager;

    public CustomTestTypeServiceImpl(CustomTestTypeManager customTestTypeManager,
                                     CustomTestTypeRepository customTestTypeRepository,
                                     I18nHelper i18nHelper,
                                     PermissionService permissionService,
                                     OptionsManager optionsManager,
                                     TestVersionManager testVersionManager,
                                     JiraIssueDAO jiraIssueDAO,
                                     RavenIssueTypeService ravenIssueTypeService,
                                     ContextManager contextManager,
                                     FieldConfigSchemeManager fieldConfigSchemeManager,
                                     IssueManager issueManager) {
        this.customTestTypeManager = customTestTypeManager;
        this.customTestTypeRepository = customTestTypeRepository;
        this.i18nHelper = i18nHelper;
        this.permissionService = permissionService;
        this.optionsManager = optionsManager;
        this.testVersionManager = testVersionManager;
        this.jiraIssueDAO = jiraIssueDAO;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.contextManager = contextManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.issueManager = issueManager;
    }

    /**
     * Returns one ContextTestTypeBean per configuration scheme of the field, in the order the
     * field lists them. The key must be exactly "testType" or "preConditionType"; the matching
     * Raven issue type must also resolve, otherwise the call fails with a validation error even
     * when the field exists.
     */
    @Override
    public ServiceResultBean<List<ContextTestTypeBean>> getContexts(String customTestTypeKey) {
        // A non-admin caller gets a 403; checkAdminPermission is called a second time to pull out
        // the message, and the same guard opens every public method below.
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        Optional<CustomField> maybeField = findCustomField(customTestTypeKey);
        if (!maybeField.isPresent()) {
            logger.error("Custom field with key {} not found", customTestTypeKey);
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        Optional<IssueType> issueType = findIssueType(customTestTypeKey);
        if (!issueType.isPresent()){
            logger.error("Issue type with key {} not found", customTestTypeKey);
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.issue-type-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        CustomField customField = maybeField.get();

        // Each scheme is expanded separately, so a field with a global context and two project
        // contexts yields three beans, each with its own list of test types.
        List<ContextTestTypeBean> result = customField.getConfigurationSchemes().stream()
                .map(config -> toContextTestTypeBean(customField, config))
                .collect(Collectors.toList());

        return ServiceResultBean.success(result);
    }

    /**
     * Validation runs in a fixed order: a blank option text is reported first, then a blank kind
     * (as a plain 400), then a kind CustomTestTypeKind does not accept. A request with both option
     * and kind blank therefore only gets the empty-option message.
     */
    @Override
    public ServiceResultBean<CustomTestTypeBean> create(CreateCustomTestTypeBean createBean) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        if (StringUtils.isBlank(createBean.getOption())) {
            return ServiceResultBean.error(i18nHelper.getText("raven-admin-config-general.custom-test.type.form.error.empty.option"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        } else if (StringUtils.isBlank(createBean.getKind())) {
            return ServiceResultBean.error(new ErrorMessageBean(i18nHelper.getText("public-rest-api.error.custom.test.type.missing-request-parameters")).getError(), 400);
        } else if (!CustomTestTypeKind.isValidKind(createBean.getKind())) {
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.invalid-kind"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        Optional<CustomField> maybeField = findCustomField(createBean.getCustomTestType());
        if (!maybeField.isPresent()) {
            logger.error("Custom field with key {} not found", createBean.getCustomTestType());
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        CustomField customField = maybeField.get();

        // The context must be one of this field's own schemes; an unknown context id and an empty
        // result from createType both fall through to the same generic server error below.
        Optional<FieldConfigScheme> maybeContext = findSchemeById(createBean.getContextId(), customField);
        if (maybeContext.isPresent()) {
            FieldConfig config = maybeContext.get().getOneAndOnlyConfig();
            // Rejects text longer than maxOptionLength and text that matches an existing option of
            // this config ignoring case, before anything is created.
            ErrorCollection errorCollection = validateOptionValue(createBean.getOption(), config);
            if (errorCollection.hasAnyErrors()) {
                return ServiceResultBean.error(errorCollection);
            }
            Optional<CustomTestTypeBean> result = customTestTypeManager.createType(config, createBean.getOption(), createBean.getKind());
            if (result.isPresent()) {
                return ServiceResultBean.success(result.get());
            }
        }

        logger.error("Error creating Custom Test Type: {}", createBean.getOption());
        return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.not-created"),
                                                         ErrorCollection.Reason.SERVER_ERROR);
    }

    /**
     * Requires id, contextId and a non-blank field key. A context id that does not belong to the
     * field is reported as a server error, while a refusal from the manager comes back from
     * setDefaultForScheme as a validation failure.
     */
    @Override
    public ServiceResultBean<String> setDefault(CustomTestTypeBean setBean) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        if (hasMissingParams(setBean)) {
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.missing-request-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        Optional<CustomField> maybeField = findCustomField(setBean.getCustomTestType());
        if (!maybeField.isPresent()) {
            logger.error("Custom field with key {} not found", setBean.getCustomTestType());
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        CustomField customField = maybeField.get();

        // The Optional chain picks the branch: a found scheme runs setDefaultForScheme, an empty
        // one logs and builds the error.
        return findSchemeById(setBean.getContextId(), customField)
                .map(context -> setDefaultForScheme(setBean, context))
                .orElseGet(() -> {
                    logger.error("Error setting default Custom Test Type: {}", setBean.getId());
                    return ServiceResultBean.error(i18nHelper.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.set-default.error"),
                            ErrorCollection.Reason.SERVER_ERROR);
                });
    }

    /**
     * Follows the same flow as setDefault (same parameter check, same field and context
     * resolution), but calls toggleAvailability on the context's config for the given option id.
     */
    @Override
    public ServiceResultBean<String> changeAvailability(CustomTestTypeBean customTestTypeBean) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        if (hasMissingParams(customTestTypeBean)) {
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.missing-request-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        Optional<CustomField> maybeField = findCustomField(customTestTypeBean.getCustomTestType());
        if (!maybeField.isPresent()) {
            logger.error("Custom field with key {} not found", customTestTypeBean.getCustomTestType());
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        CustomField customField = maybeField.get();

        return findSchemeById(customTestTypeBean.getContextId(), customField)
                .map(context -> changeAvailabilityForScheme(customTestTypeBean, context))
                .orElseGet(() -> {
                    logger.error("Error changing availability of Custom Test Type: {}", customTestTypeBean.getId());
                    return ServiceResultBean.error(i18nHelper.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.change-availability.error"),
                            ErrorCollection.Reason.SERVER_ERROR);
                });
    }

    /**
     * The flag selects the field, "testType" when true and "preConditionType" otherwise. The
     * field's all-projects scheme is handed as the source and the scheme with contextId as the
     * target of CustomTestTypeManager.copyGlobalContext.
     */
    @Override
    public ServiceResultBean<String> copyGlobalContext(boolean isTestType, long contextId){
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        var customFieldKey =  (isTestType ? "testType" : "preConditionType");
        Optional<CustomField> maybeField = findCustomField(customFieldKey);

        if (!maybeField.isPresent()) {
            logger.error("Custom field with key {} not found", customFieldKey);
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        CustomField customField = maybeField.get();
        // Takes the first scheme flagged as covering all projects; the field's scheme order
        // decides if there were more than one.
        Optional<FieldConfigScheme> defaultScheme = findAllProjectsScheme(customField);

        // If contextId is not among this field's schemes, a failed OperationResult with a
        // localized message takes the place of the copy, so both paths meet at the single success
        // check below.
        var result = findSchemeById(contextId, customField)
                .map(context -> customTestTypeManager.copyGlobalContext(context, defaultScheme.get())).orElseGet(() -> {
                    logger.error("Error copying global context {} to {}", defaultScheme.get().getId(), contextId);
                    return OperationResult.fail(i18nHelper.getText("raven-admin-custom-test-type-empty-state-copy-global-context.error"));
                });

        // A failed copy keeps the manager's own message but is always reported with the
        // SERVER_ERROR reason.
        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }
        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.SERVER_ERROR);

    }

    /**
     * Unlike setDefault, the context is resolved straight from FieldConfigSchemeManager by id
     * rather than among the field's schemes. The option text only has to be non-null at this
     * point, so an empty string passes this check.
     */
    @Override
    public ServiceResultBean<String> updateOption(CustomTestTypeBean updateBean) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        if (hasMissingOptionParams(updateBean)){
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.missing-request-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Returns null for an unknown id, which is turned into a NOT_FOUND error instead of an
        // exception.
        FieldConfigScheme context = fieldConfigSchemeManager.getFieldConfigScheme(updateBean.getContextId());

        if (null == context){
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.field-config-scheme-not-found"),
                    ErrorCollection.Reason.NOT_FOUND);
        }

        return updateOptionForScheme(updateBean, context);
    }

    /**
     * Moves one option within a context and, on success, returns the list of test types that
     * moveOption produces. Only a null bean or a null move action counts as invalid here.
     */
    @Override
    public ServiceResultBean<List<CustomTestTypeBean>> updateRank(UpdateCustomTestTypeRankBean bean) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return ServiceResultBean.error(permissionService.checkAdminPermission().getError().get().getMessage(), 403);
        }

        if (isInvalidRankBean(bean)){
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.missing-request-parameters"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Same global context lookup as updateOption; an unknown id gives NOT_FOUND.
        FieldConfigScheme context = fieldConfigSchemeManager.getFieldConfigScheme(bean.getContextId());
        if (null == context){
            return ServiceResultBean.error(i18nHelper.getText("public-rest-api.error.custom.test.type.field-config-scheme-not-found"),
                    ErrorCollection.Reason.NOT_FOUND);
        }

        return updateRankForScheme(bean.getCustomTestTypeId(), bean.getMoveAction(), context);
    }

    /**
     * Works on the scheme's single config; success carries no payload, and the manager's failure
     * message is passed through with VALIDATION_FAILED.
     */
    private ServiceResultBean<String> setDefaultForScheme(CustomTestTypeBean setBean, FieldConfigScheme fieldConfigScheme) {
        OperationResult result = customTestTypeManager.setDefault(fieldConfigScheme.getOneAndOnlyConfig(), setBean.getId());
        if (result.isSuccessful()) {
            return ServiceResultBean.successWithoutResult();
        }

        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    /**
     * Same shape as setDefaultForScheme, applied to the availability change of the option with the
     * bean's id.
     */
    private ServiceResultBean<String> changeAvailabilityForScheme(CustomTestTypeBean customTestTypeBean, FieldConfigScheme fieldConfigScheme) {
        OperationResult result = customTestTypeManager.toggleAvailability(fieldConfigScheme.getOneAndOnlyConfig(), customTestTypeBean.getId());

        if (result.isSuccessful()) {
            return ServiceResultBean.successWithoutResult();
        }

        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    /**
     * Passes the option id and new text to the manager; any rejection message it returns is
     * surfaced as a validation failure.
     */
    private ServiceResultBean<String> updateOptionForScheme(CustomTestTypeBean updateBean, FieldConfigScheme fieldConfigScheme) {
        OperationResult result = customTestTypeManager.updateOption(fieldConfigScheme.getOneAndOnlyConfig(),
                updateBean.getId(), updateBean.getOption());

        if (result.isSuccessful()) {
            return ServiceResultBean.successWithoutResult();
        }

        return ServiceResultBean.error(result.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    /**
     * Runs permission, field lookup and option validation before touching data, then optionally
     * remaps stored values, then deletes. For example, deleting 10 with map target 12 on
     * "testType" and applyMapping true replaces 10 by 12 in test versions and in issue values of
     * the field, then deletes 10. An empty ErrorCollection means success.
     */
    @Override
    public ErrorCollection deleteOption(Long idOptionToDelete, Long idOptionToMap, boolean applyMapping, String customTestType) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return new SimpleErrorCollection(permissionService.checkAdminPermission().getError().get().getMessage(), ErrorCollection.Reason.FORBIDDEN);
        }

        Optional<CustomField> maybeField = findCustomField(customTestType);
        if (!maybeField.isPresent()) {
            return new SimpleErrorCollection(
                    i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The map target is only validated when it is non-null, and it is validated even when
        // applyMapping is false.
        ServiceResultBean optionVerification = validateOptions(idOptionToDelete, idOptionToMap);
        if (optionVerification.hasErrors()) {
            return optionVerification.getErrorCollection();
        }

        // Remapping happens before deleteType, so the values on issues are moved to the target
        // while the option to delete is still present.
        if (applyMapping){
            // Test versions hold their own reference to the test type, so only the "testType"
            // field needs this extra replacement; precondition types are only stored in the issue
            // field.
            if("testType".equals(customTestType)) {
                testVersionManager.replaceTestType(idOptionToDelete, idOptionToMap);
            }
            jiraIssueDAO.updateCustomFieldValue(idOptionToDelete, idOptionToMap, maybeField.get().getIdAsLong());
        }

        customTestTypeManager.deleteType(idOptionToDelete);

        return new SimpleErrorCollection();
    }

    /**
     * On failure the manager's message is discarded and a fixed update-rank message is returned
     * with SERVER_ERROR.
     */
    private ServiceResultBean<List<CustomTestTypeBean>> updateRankForScheme(long customTestTypeId, MoveAction moveAction, FieldConfigScheme fieldConfigScheme) {
        OperationResult<List<CustomTestTypeBean>> result = customTestTypeManager.moveOption(fieldConfigScheme.getOneAndOnlyConfig(), customTestTypeId, moveAction);

        if (result.isSuccessful()) {
            return ServiceResultBean.success(result.get());
        }

        return ServiceResultBean.error(i18nHelper.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.update-rank.error"),
                ErrorCollection.Reason.SERVER_ERROR);
    }

    /**
     * Checks the option to delete first, then the optional map target, and stops at the first
     * failure. On success the result is the CustomTestType of the option to delete; deleteOption
     * only looks at hasErrors.
     */
    private ServiceResultBean<CustomTestType> validateOptions(Long idOptionToDelete, Long idOptionToMap) {
        ServiceResultBean<CustomTestType> DeleteOptionVerification = validateOption(idOptionToDelete, false);
        if (DeleteOptionVerification.hasErrors()) {
            return ServiceResultBean.error(DeleteOptionVerification.getErrorCollection());
        }

        if (null != idOptionToMap) {
            ServiceResultBean<CustomTestType> MapOptionVerification = validateOption(idOptionToMap, true);
            if (MapOptionVerification.hasErrors()) {
                return ServiceResultBean.error(MapOptionVerification.getErrorCollection());
            }
        }

        return ServiceResultBean.success(DeleteOptionVerification.getResult());
    }

    /**
     * An id counts as valid only when it exists both as a row in CustomTestTypeRepository and as
     * an option known to OptionsManager. The message for a missing repository row depends on
     * whether the id is the delete or the map side.
     */
    private ServiceResultBean<CustomTestType> validateOption(Long id, boolean isOptionToMap){
        ErrorCollection errorCollection = new SimpleErrorCollection();

        Optional<CustomTestType> optionFromCustomTestTypeTable = customTestTypeRepository.findById(id);

        if (!optionFromCustomTestTypeTable.isPresent()) {
            String errorMessage = isOptionToMap
                    ? i18nHelper.getText("public-rest-api.error.custom-test-type.delete.option-to-map.not.found")
                    : i18nHelper.getText("public-rest-api.error.custom-test-type.delete.option-to-delete.not.found");

            errorCollection.addErrorMessage(errorMessage, ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceResultBean.error(errorCollection);
        }

        // Second lookup against Jira's option store, which only runs once the repository row has
        // been found.
        Option optionFromCustomField = optionsManager.findByOptionId(id);

        if (null == optionFromCustomField) {
            errorCollection.addErrorMessage(i18nHelper.getText("public-rest-api.error.custom-test-type.delete.option-to-delete.not.found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceResultBean.error(errorCollection);
        }

        return ServiceResultBean.success(optionFromCustomTestTypeTable.get());
    }

    /**
     * Expects non-null text; create guarantees this through its isBlank check. The length test
     * runs first, so an overlong value never triggers a lookup of existing options.
     */
    private ErrorCollection validateOptionValue(String optionValue, FieldConfig config) {
        if (optionValue.length() > maxOptionLength){
            return new SimpleErrorCollection(i18nHelper.getText("raven-admin-config-general.custom-test.type.form.error.max.option"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
        List<Option> options = optionsManager.getOptions(config);
        if (null != options) {
            // The duplicate check ignores case, so "Manual" is rejected when "manual" already
            // exists in this config; a null option list is treated as having no existing options.
            List<Option> collect = options.stream().filter(option -> optionValue.equalsIgnoreCase(option.getValue())).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                return new SimpleErrorCollection(i18nHelper.getText("public-rest-api.error.custom.test.type.existing-option"),
                        ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
        return new SimpleErrorCollection();
    }

    /**
     * After its checks this method also applies the map: it fetches, per previous option, the
     * issues of the context and moves them to the new option. The order is permission, field,
     * target options within the context, existence of the context, then the mappings; an empty
     * mapping result gives a validation error.
     */
    @Override
    public ErrorCollection validateIntegrityMap(boolean isTestType, long contextId, IntegrityMapBean integrityMap) {
        if (!permissionService.checkAdminPermission().isValid()) {
            return new SimpleErrorCollection(permissionService.checkAdminPermission().getError().get().getMessage(), ErrorCollection.Reason.FORBIDDEN);
        }

        String customFieldKey = (isTestType ? "testType" : "preConditionType");
        Optional<CustomField> maybeCustomField = findCustomField(customFieldKey);
        if (!maybeCustomField.isPresent()) {
            return new SimpleErrorCollection(i18nHelper.getText("public-rest-api.error.custom.test.type.custom-field-not-found"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Each newId in the map must be an option of the context's config; with context options
        // {1, 2} and new ids [2, 5], id 5 is outside and the whole map is rejected. A missing
        // context makes this check return false, so it is reported by the lookup just below
        // instead.
        if (optionsOutsideContext(contextId, integrityMap)) {
            return new SimpleErrorCollection(i18nHelper.getText("raven-admin-config.custom.test.types.option_does_not_belong_to_context"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(contextId);
        if (fieldConfigScheme == null) {
            logger.error("Context with id {} does not exist", contextId);
            return new SimpleErrorCollection(i18nHelper.getText("raven-admin-update-test-type-context-not-found", contextId),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The mapping goes from a previous option id to the set of issue ids currently holding it,
        // and is scoped to the given context.
        return contextManager.getOptionMappings(isTestType, fieldConfigScheme)
                .map(IssuesByOption -> applyIntegrityMap(integrityMap, IssuesByOption, customFieldKey, maybeCustomField.get()))
                .orElse(new SimpleErrorCollection(i18nHelper.getText("raven-admin-config.general.label.custom.test.types.mapping_page.integrity_check.validate"), ErrorCollection.Reason.VALIDATION_FAILED));
    }

    /**
     * Looks up the issue set for each entry's previousId and applies the entries one after
     * another; it always returns an empty collection.
     */
    private ErrorCollection applyIntegrityMap(IntegrityMapBean integrityMap, Map<Long, Set<Long>> issuesByOption, String customFieldKey, CustomField customField){
        integrityMap.getOptions().forEach(option -> applyOptionMapping(option, customFieldKey, customField, issuesByOption.get(option.getPreviousId())));
        return new SimpleErrorCollection();
    }

    /**
     * For the "testType" field the test versions of the given issues are switched first, then the
     * issue field values are updated.
     */
    private void applyOptionMapping(IntegrityOptionBean option, String customFieldKey, CustomField customField, Set<Long> issueIds){
        if("testType".equals(customFieldKey)) {
            testVersionManager.replaceTestTypeForIssues(option.getPreviousId(), option.getNewId(), issueIds);
        }
        updateIssuesOption(option, customField, issueIds);
    }

    /**
     * Chooses between two update paths: with no previous option each issue is loaded and written
     * one at a time; otherwise a single DAO update moves the value from the previous to the new
     * option for all given issues.
     */
    private void updateIssuesOption(IntegrityOptionBean option, CustomField customField, Set<Long> issueIds){
        // Issues without a previous option get the new option set directly on the field
        if (option.getPreviousId() == null){
            // The target must exist as a Jira option; if it does not, the issues are left
            // untouched and only an error is logged.
            Option newCustomFieldOption = optionsManager.findByOptionId(option.getNewId());
            if (newCustomFieldOption == null) {
                logger.error("the option does not exist, so no update operation will be made");
                return;
            }
            // The cast requires the field's type to implement WithoutEventsUpdater; otherwise it
            // throws ClassCastException. Writing through it updates each issue without firing
            // issue events.
            issueManager.getIssueObjects(issueIds).forEach(issue -> ((WithoutEventsUpdater) customField.getCustomFieldType())
                    .updateWithoutEvents(customField, issue, newCustomFieldOption));
            return;
        }
        // The bulk update is scoped by custom field id and by the issue ids, so values on other
        // issues or other fields that hold the same option id are not changed.
        jiraIssueDAO.updateTestTypeForIssues(option.getPreviousId(), option.getNewId(), customField.getIdAsLong(), issueIds);
    }

    /**
     * Returns false when the context id is unknown, leaving that case to the caller's own scheme
     * lookup.
     */
    private boolean optionsOutsideContext(long contextId, IntegrityMapBean integrityMap) {
        return Optional.ofNullable(fieldConfigSchemeManager.getFieldConfigScheme(contextId))
                .map(FieldConfigScheme::getOneAndOnlyConfig)
                .map(config -> optionsOutsideConfig(config, integrityMap))
                .orElse(false);
    }

    /**
     * Collects the config's option ids into a set and keeps the new ids not found in it; any such
     * id makes the result true.
     */
    private boolean optionsOutsideConfig(FieldConfig config, IntegrityMapBean integrityMap) {
        Set<Long> optionsIds = optionsManager.getOptions(config).stream().map(Option::getOptionId).collect(Collectors.toSet());
        List<Long> newIds = integrityMap.getOptions().stream().map(IntegrityOptionBean::getNewId).filter(id -> !optionsIds.contains(id)).collect(Collectors.toList());
        return CollectionUtils.isNotEmpty(newIds);
    }

    /**
     * Only matches among this field's own schemes, so a valid scheme id that belongs to another
     * field gives an empty result. The Long id is unboxed, so the comparison is numeric.
     */
    private Optional<FieldConfigScheme> findSchemeById(long configSchemeId, CustomField customField) {
        return customField.getConfigurationSchemes().stream()
                .filter(config -> config.getId() == configSchemeId)
                .findFirst();
    }

    /**
     * Returns the first scheme covering all projects, or empty when the field has none.
     */
    private Optional<FieldConfigScheme> findAllProjectsScheme(CustomField customField) {
        return customField.getConfigurationSchemes().stream()
                .filter(FieldConfigScheme::isAllProjects)
                .findFirst();
    }

    /**
     * A global context is flagged true with an empty project list; a project context carries its
     * associated projects instead. Both carry the test types read from the context's single
     * config.
     */
    private ContextTestTypeBean toContextTestTypeBean(CustomField customField, FieldConfigScheme fieldConfigScheme) {
        FieldConfig fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
        List<CustomTestType> testTypes = customTestTypeManager.getCustomTestTypes(fieldConfig, customField);
        if (fieldConfigScheme.isAllProjects()) {
            return new ContextTestTypeBean(fieldConfigScheme, true, Collections.emptyList(), testTypes);
        }

        final List<ContextProjects> contextProjects = getContextProjects(fieldConfigScheme);
        return new ContextTestTypeBean(fieldConfigScheme, false, contextProjects, testTypes);
    }

    /**
     * Only the exact, case-sensitive keys "testType" and "preConditionType" resolve; "TestType" or
     * any other value gives an empty result, and a null key makes the switch throw
     * NullPointerException.
     */
    private Optional<CustomField> findCustomField(String customTestType){
        switch (customTestType) {
            case "testType":
                return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE));
            case "preConditionType":
                return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE));
            default:
                return Optional.empty();
        }
    }

    /**
     * Uses the same two keys as findCustomField and maps them to the Raven TEST and PRECONDITION
     * issue types.
     */
    private Optional<IssueType> findIssueType(String customTestType){
        switch (customTestType) {
            case "testType":
                return ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST);
            case "preConditionType":
                return ravenIssueTypeService.safeGetIssueType(RavenIssueType.PRECONDITION);
            default:
                return Optional.empty();
        }
    }


    private boolean appliesToIssueType(FieldConfigScheme fieldConfigScheme, IssueType issueType) {
        return fieldConfigScheme.isAllIssueTypes() || fieldConfigScheme.getAssociatedIssueTypes().contains(issueType);
    }


    /**
     * Keeps the order of the scheme's associated projects.
     */
    private List<ContextProjects> getContextProjects(final FieldConfigScheme fieldConfigScheme) {
        return fieldConfigScheme.getAssociatedProjectObjects().stream()
                .map(this::toContextProjects)
                .collect(Collectors.toList());
    }

    /**
     * Copies id, key, name and avatar id of the project into the bean.
     */
    private ContextProjects toContextProjects(Project project) {
        return new ContextProjects(project.getId(), project.getKey(), project.getName(), project.getAvatar().getId());
    }

    /**
     * The id and contextId must be non-null and the field key non-blank; the option text is not
     * required for setDefault or changeAvailability.
     */
    private boolean hasMissingParams(CustomTestTypeBean setBean) {
        return null == setBean.getId() || null == setBean.getContextId() || StringUtils.isBlank(setBean.getCustomTestType());
    }

    /**
     * Adds a non-null option text to the checks of hasMissingParams, for updateOption.
     */
    private boolean hasMissingOptionParams(CustomTestTypeBean updateBean) {
        return null == updateBean.getId() ||
                null == updateBean.getOption() ||
                null == updateBean.getContextId() ||
                StringUtils.isBlank(updateBean.getCustomTestType());
    }

    /**
     * Only the bean and its move action are checked; a missing context is caught afterwards by the
     * scheme lookup in updateRank.
     */
    private boolean isInvalidRankBean(UpdateCustomTestTypeRankBean bean){
        return null == bean || null == bean.getMoveAction();
    }
}
