/*
 * Keeps the options of a test-type select field, held by Jira's OptionsManager, in step with
 * CustomTestType records in a repository keyed by option id, where each record stores a kind. The
 * default option of each field config lives in GenericConfigManager under the "DefaultValue" key,
 * with the config id as a string. Listing and kind resolution create records on the fly: an option
 * without a record gets one whose kind is derived from the option's value through TestType and
 * toKind. Create, copy, rename, move, enable/disable and delete go through OptionsManager first
 * and then touch the repository or the default entry, and most of them return localized
 * OperationResult messages.
 */
package com.soldara.raven.service.customtesttype.impl;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.model.TestType;
import com.soldara.raven.repository.CustomTestTypeRepository;
import com.soldara.raven.rest.internal.customtesttype.action.MoveAction;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.zephyrimport.bean.TestTypeBean;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomTestTypeManagerImpl implements CustomTestTypeManager {

    /**
     * Key under which the default option id of a field config is stored, together with the config
     * id as the second key.
     */
    private static final String defaultValueKey = "DefaultValue";

    private static final Logger LOG = LoggerFactory.getLogger(CustomTestTypeManagerImpl.class);

    private final CustomTestTypeRepository repository;
    private final OptionsManager optionsManager;
    private final GenericConfigManager configManager;
    private final I18nHelper i18n;

    public CustomTestTypeManagerImpl(final CustomTestTypeRepository repository,
            final GenericConfigManager configManager, final OptionsManager optionsManager, final I18nHelper i18n) {
        this.repository = repository;
        this.optionsManager = optionsManager;
        this.configManager = configManager;
        this.i18n = i18n;
    }

    @Override
    public List<CustomTestTypeBean> listTypes(final FieldConfig config, CustomField relatedCustomField) {
        final Long defaultOptionId = getDefaultOptionId(config);
        final List<Option> options = optionsManager.getOptions(config);

        final Set<Long> optionIds = options.stream().map(Option::getOptionId).filter(Objects::nonNull)
                .collect(Collectors.toSet());

        final List<CustomTestType> customTestTypes = repository.findByOptionIds(optionIds);

        return sortByPosition(buildBeans(options, customTestTypes, defaultOptionId));
    }

    @Override
    public Optional<CustomTestTypeBean> createType(final FieldConfig config, final String value, final String kind) {
        final List<Option> options = optionsManager.getOptions(config);

        // The new option is appended after the existing ones: with 3 options present, it gets
        // sequence 3. The parent is null, so it is a top-level option.
        final Long nextIndex = Long.valueOf(options.size());
        final Option option = optionsManager.createOption(config, null, nextIndex, value);
        if (null == option) {
            return Optional.empty();
        }
        // The record is only created once Jira has returned the option, so the repository never
        // holds a kind for an option that failed to be created.
        final CustomTestType customTestType = repository.create(option.getOptionId(), kind);

        return Optional.of(new CustomTestTypeBean(customTestType, option, false));
    }

    @Override
    public Optional<CustomTestTypeBean> copyOption(final FieldConfig sourceFieldConfig,
            final FieldConfig destinationFieldConfig, final Option option, final CustomTestType customTestType) {
        // The copy is appended after the options already present in the destination, the same way
        // createType does it.
        final List<Option> options = optionsManager.getOptions(destinationFieldConfig);

        final Long nextIndex = Long.valueOf(options.size());
        final Option copyOption = optionsManager.createOption(destinationFieldConfig, null, nextIndex,
                option.getValue());
        if (null == copyOption || copyOption.getOptionId() == null) {
            return Optional.empty();
        }
        final CustomTestType copyCustomTestType = repository.create(copyOption.getOptionId(),
                customTestType.getKind());

        // The copy keeps the source option's disabled state.
        if (Boolean.TRUE.equals(option.getDisabled())) {
            optionsManager.disableOption(copyOption);
        }

        // A copy is made the destination's default only when its source option is the default of
        // the source config; the bean reports that same flag.
        final Long defaultOptionId = getDefaultOptionId(sourceFieldConfig);
        final boolean isDefault = Objects.equals(option.getOptionId(), defaultOptionId);

        if (isDefault) {
            setDefault(destinationFieldConfig, copyOption.getOptionId());
        }

        return Optional.of(new CustomTestTypeBean(copyCustomTestType, copyOption, isDefault));
    }

    @Override
    public OperationResult<String> setDefault(final FieldConfig config, final long optionId) {
        // The option must belong to this config. Disabled options are refused, so the default
        // always points at an enabled option when set through here.
        final Option option = findOption(config, optionId);

        if (option == null) {
            LOG.error("Custom Test Type {} not found for the fieldConfig {}", optionId, config.getId());
            return OperationResult
                    .fail(i18n.getText("public-rest-api.error.custom.test.type.option-not-found"));
        }

        if (Boolean.TRUE.equals(option.getDisabled())) {
            LOG.error("Custom Test Type {} is disabled", optionId);
            return OperationResult.fail(i18n.getText("public-rest-api.error.custom.test.type.is-disabled"));
        }

        try {
            // Stores the option id under ("DefaultValue", config id as text), replacing any
            // previous default of that config.
            configManager.update(defaultValueKey, String.valueOf(config.getId()), optionId);
        } catch (DataAccessException e) {
            LOG.error("Error setting default Custom Test Type: {}", optionId);
            return OperationResult.fail(
                    i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.set-default.error"));
        }

        return OperationResult
                .success(i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.set-default.success"));
    }

    @Override
    public OperationResult<String> toggleAvailability(final FieldConfig config, final long optionId) {
        try {
            // A DataAccessException from either the enable or the disable path is caught below and
            // reported as a single change-availability error.
            final Option option = findOption(config, optionId);

            if (option == null) {
                LOG.error("Custom Test Type {} not found for the fieldConfig {}", optionId, config.getId());
                return OperationResult
                        .fail(i18n.getText("public-rest-api.error.custom.test.type.option-not-found"));
            }

            // Flips the state: a disabled option is enabled and returned at once, while an enabled
            // one falls through to be disabled.
            if (Boolean.TRUE.equals(option.getDisabled())) {
                optionsManager.enableOption(option);
                return OperationResult
                        .success(i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.change-availability.enable.success"));
            }
            optionsManager.disableOption(option);

            // Disabling the current default also clears the stored default, so a config is not
            // left with a disabled option as its default.
            final Long defaultOptionId = getDefaultOptionId(config);
            if (defaultOptionId != null && defaultOptionId.equals(option.getOptionId())) {
                configManager.remove(defaultValueKey, String.valueOf(config.getId()));
            }

            return OperationResult
                    .success(i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.change-availability.disable.success"));
        } catch (DataAccessException e) {
            LOG.error("Error changing the availability of the option: {}", optionId);
            return OperationResult.fail(
                    i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.change-availability.error"));
        }
    }

    @Override
    public OperationResult<String> copyGlobalContext(final FieldConfigScheme targetFieldConfigScheme,
            final FieldConfigScheme originFieldConfigScheme) {
        // Copies the origin config's options in order and stops at the first one that cannot be
        // copied. Options copied before that stay in the target. An empty origin yields success
        // with an empty message.
        final List<Option> options = optionsManager
                .getOptions(originFieldConfigScheme.getOneAndOnlyConfig());
        for (Option option : options) {
            final Optional<CustomTestTypeBean> newOption = copyOptionIfMapped(option,
                    originFieldConfigScheme.getOneAndOnlyConfig(), targetFieldConfigScheme.getOneAndOnlyConfig());
            if (!newOption.isPresent()) {
                return OperationResult
                        .fail(i18n.getText("raven-admin-custom-test-type-empty-state-copy-global-context.error"));
            }
        }

        return OperationResult.success("");
    }

    /**
     * Returns empty when the option is null, has no id or has no CustomTestType record; otherwise
     * it returns the result of copyOption.
     */
    private Optional<CustomTestTypeBean> copyOptionIfMapped(final Option option,
            final FieldConfig sourceFieldConfig, final FieldConfig targetFieldConfig) {
        if (option == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(option.getOptionId()).flatMap(repository::findByOptionId)
                .flatMap(customTestType -> copyOption(sourceFieldConfig, targetFieldConfig, option, customTestType));
    }

    @Override
    public OperationResult<String> updateOption(final FieldConfig config, final long optionId,
            final String expectedValue) {
        final Option option = findOption(config, optionId);

        if (option == null) {
            LOG.error("Option {} not found for the fieldConfig {}", optionId, config.getId());
            return OperationResult
                    .fail(i18n.getText("public-rest-api.error.custom.test.type.option-not-found"));
        }

        // Rejects a rename when another top-level option already has this value. The same option
        // keeps its own value: with option 10 named "Manual", renaming option 11 to "Manual"
        // fails, while renaming 10 to "Manual" proceeds.
        final Options options = optionsManager.getOptions(config);
        final Option existingOption = options.getOptionForValue(expectedValue, null);

        if (null != existingOption && null != existingOption.getOptionId()
                && existingOption.getOptionId().longValue() != optionId) {
            return OperationResult.fail(
                    i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.update.error.duplicated-name"));
        }

        try {
            optionsManager.setValue(option, expectedValue);
        } catch (DataAccessException e) {
            LOG.error("There was and error updating the option {}", optionId);
            return OperationResult.fail(
                    i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.update.error"));
        }

        return OperationResult
                .success(i18n.getText("raven-admin-config.general.label.custom.test.types.page.table.actions.update.success"));
    }

    @Override
    public Optional<CustomTestTypeKind> findKind(final Long optionId) {
        try {
            if (optionId == null) {
                return Optional.of(CustomTestTypeKind.NONE);
            }
            return repository.findByOptionId(optionId.longValue())
                    .map(customTestType -> CustomTestTypeKind.forValue(customTestType.getKind()));
        } catch (IllegalArgumentException e) {
            LOG.error("An error occurred while getting the Custom Test Type Kind for the optionId: {}", optionId, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<CustomTestTypeKind> resolveKind(final Long optionId) {
        // A null id never reaches the lookup below, because findKind already maps it to NONE.
        final Optional<CustomTestTypeKind> kind = findKind(optionId);

        if (kind.isPresent()) {
            return kind;
        } else {
            final Option option = optionsManager.findByOptionId(optionId);

            if (option == null) {
                LOG.error("Option with {} id no longer exists, so it is not possible to create a kind", optionId);
                return Optional.empty();
            }

            // Creates the missing record through newBean, so the kind derived from the option's
            // value is stored and found by later findKind calls.
            return Optional.ofNullable(CustomTestTypeKind.forValue(newBean(option, false).getKind()));
        }
    }

    @Override
    public Set<Long> findOptionIds(final String kind, final CustomField relevantCustomField) {
        return repository.findByKind(kind).stream()
                .map(CustomTestType::getOptionId)
                .map(optionsManager::findByOptionId)
                .filter(Objects::nonNull)
                .filter(option -> matchesField(option, relevantCustomField))
                .map(Option::getOptionId)
                .collect(Collectors.toSet());
    }

    @Override
    public OperationResult<List<CustomTestTypeBean>> moveOption(final FieldConfig config, final long optionId,
            final MoveAction action) {
        // The option is looked up in this config's Options, so ids from another config are
        // reported as not found.
        final Options options = optionsManager.getOptions(config);
        final Option option = options.getOptionById(optionId);

        if (option == null || option.getOptionId() == null) {
            LOG.error("Operation over options does not exist");
            return OperationResult.fail(
                    i18n.getText("public-rest-api.error.custom.test.type.option-not-found"));
        }

        // Each action changes the sequence inside the Options object. The result is then rebuilt
        // from those same options, sorted by sequence.
        switch (action) {
            case TO_FIRST:
                options.moveToStartSequence(option);
                break;
            case UP:
                options.decrementSequence(option);
                break;
            case DOWN:
                options.incrementSequence(option);
                break;
            case TO_LAST:
                options.moveToLastSequence(option);
                break;
            default:
                LOG.error("Option {} not found for the fieldConfig {}", optionId, config.getId());
                return OperationResult.fail(i18n
                        .getText("raven-admin-config.general.label.custom.test.types.page.table.actions.update-rank.error.move-action.not-found"));
        }

        return OperationResult.success(toBeans(options, config));
    }

    @Override
    public Optional<Option> findOptionForIssue(final Issue issue, final CustomField customField,
            final CustomTestTypeKind kind) {
        // Without an issue, the field's config for the global context is used.
        final Options options = optionsManager
                .getOptions(customField.getRelevantConfig(issue != null ? issue : IssueContext.GLOBAL));
        if (options == null) {
            final String key = Optional.ofNullable(issue).map(Issue::getKey).orElse("");
            LOG.error("No context present for issue with key {}", key);
            return Optional.empty();
        }
        final Set<Long> ids = options.stream().map(Option::getOptionId).collect(Collectors.toSet());
        // Returns the option of the first record whose stored kind string matches; which one comes
        // first when several share a kind depends on the order the repository returns them in.
        return repository.findByOptionIds(ids).stream()
                .filter(ct -> Objects.equals(ct.getKind(), kind.getValue()))
                .findFirst()
                .map(CustomTestType::getOptionId)
                .map(options::getOptionById);
    }

    private boolean matchesField(final Option option, final CustomField relevantCustomField) {
        // Compares the CustomField behind the option's field config with the given field.
        return option.getRelatedCustomField().getCustomField().equals(relevantCustomField);
    }

    @Override
    public void deleteType(final Long optionId) {
        if (!repository.findByOptionId(optionId.longValue()).isPresent()) {
            LOG.error("Could not find custom test type to delete with optionId {}", optionId);
            return;
        }
        final Option option = optionsManager.findByOptionId(optionId);
        if (null == option) {
            LOG.error("Could not find option to delete with optionId {}", optionId);
            return;
        }
        optionsManager.deleteOptionAndChildren(option);
        repository.deleteByOptionId(optionId);
    }

    @Override
    public Optional<CustomTestType> getByOptionId(final Long optionId) {
        // Null ids short-circuit to empty instead of querying the repository.
        return optionId == null ? Optional.empty() : repository.findByOptionId(optionId);
    }

    @Override
    public List<CustomTestType> getCustomTestTypes(final FieldConfig config, final CustomField customField) {
        final Set<Long> optionIds = optionsManager.getOptions(config).stream()
                .filter(option -> matchesField(option, customField))
                .map(Option::getOptionId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return repository.findByOptionIds(optionIds);
    }

    @Override
    public Optional<TestTypeBean> getManualTestType(final Project project) {
        final Optional<CustomField> customField = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE);
        if (!customField.isPresent()) {
            LOG.error("Could not find the Test Type custom field");
            return Optional.empty();
        }
        // The context has the project but no issue type, so the config is picked by project only.
        final Options options = optionsManager
                .getOptions(customField.get().getRelevantConfig(new IssueContextImpl(project.getId(), null)));
        if (options == null) {
            LOG.error("No Test Type context present for project with key {}", project.getKey());
            return Optional.empty();
        }
        final Set<Long> ids = options.stream().map(Option::getOptionId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The manual kind is the one toKind gives for TestType.MANUAL, which is STEPS.
        final String manualKind = toKind(TestType.MANUAL).getValue();
        // As in findOptionForIssue, the first record of the kind the repository returns wins.
        return repository.findByOptionIds(ids).stream()
                .filter(ct -> Objects.equals(ct.getKind(), manualKind))
                .findFirst()
                .map(CustomTestType::getOptionId)
                .map(options::getOptionById)
                .map(TestTypeBean::new);
    }

    private Long getDefaultOptionId(FieldConfig config) {
        // Returns null when the config has no stored default. For a config with id 10100 the
        // lookup pair is ("DefaultValue", "10100").
        return (Long) configManager.retrieve(defaultValueKey, String.valueOf(config.getId()));
    }

    private CustomTestTypeKind toKind(final TestType testType) {
        // CUCUMBER maps to GHERKIN and MANUAL maps to STEPS; every other test type becomes
        // UNSTRUCTURED.
        switch (testType) {
            case CUCUMBER:
                return CustomTestTypeKind.GHERKIN;
            case MANUAL:
                return CustomTestTypeKind.STEPS;
            default:
                return CustomTestTypeKind.UNSTRUCTURED;
        }
    }

    private Set<Long> collectOptionIds(final List<CustomTestType> existingTypes) {
        return existingTypes.stream().map(CustomTestType::getOptionId).collect(Collectors.toSet());
    }

    private List<CustomTestTypeBean> buildBeans(final List<Option> options,
            final List<CustomTestType> existingTypes, final Long defaultOptionId) {
        final Set<Long> ids = collectOptionIds(existingTypes);

        return options.stream().map(option -> {
            final boolean defaultKind = Objects.equals(option.getOptionId(), defaultOptionId);

            if (ids.contains(option.getOptionId())) {
                return findBean(option, existingTypes, defaultKind)
                        .orElseGet(() -> newBean(option, defaultKind));
            } else {
                return newBean(option, defaultKind);
            }

        }).collect(Collectors.toList());
    }

    private Optional<CustomTestTypeBean> findBean(final Option option,
            final List<CustomTestType> existingTypes, final boolean defaultKind) {
        return existingTypes.stream()
                .filter(customTestType -> Objects.equals(customTestType.getOptionId(), option.getOptionId()))
                .findFirst()
                .map(customTestType -> new CustomTestTypeBean(customTestType, option, defaultKind));
    }

    private CustomTestTypeBean newBean(final Option option, final boolean defaultKind) {
        // Derives the kind from the option's display value and persists a new record for the
        // option. Callers rely on this side effect to fill in options that have no record.
        final String kind = toKind(TestType.getKindByOptionValue(option.getValue())).getValue();
        final CustomTestType customTestType = repository.create(option.getOptionId(), kind);
        return new CustomTestTypeBean(customTestType, option, defaultKind);
    }

    private List<CustomTestTypeBean> sortByPosition(final List<CustomTestTypeBean> beans) {
        // Orders beans by ascending position; beans with equal positions may come out in either
        // order.
        return beans.stream()
                .sorted(Comparator.comparingLong(CustomTestTypeBean::getPosition))
                .collect(Collectors.toList());
    }

    private Option findOption(final FieldConfig config, final long optionId) {
        // The Long id is unboxed before the comparison with the primitive, so equal ids match by
        // value; options whose id is null are skipped first.
        return optionsManager.getOptions(config).stream()
                .filter(option -> option.getOptionId() != null && option.getOptionId() == optionId).findFirst()
                .orElse(null);
    }

    private List<CustomTestTypeBean> toBeans(final Options options, final FieldConfig originFieldConfig) {
        // Orders the options by sequence and builds each bean from the option's current fields, so
        // the moved order is what callers see.
        return options.stream().sorted(Comparator.comparingLong(Option::getSequence))
                .map(option -> buildBean(option.getOptionId(), option.getSequence(), option.getValue(),
                        Boolean.TRUE.equals(option.getDisabled()), originFieldConfig))
                .collect(Collectors.toList());
    }

    private CustomTestTypeBean buildBean(final Long optionId, final Long sequence, final String value,
            final boolean disabled, final FieldConfig originFieldConfig) {
        // The kind is null when the option has no record. The default flag is recomputed per
        // option by reading the stored default of the config.
        return new CustomTestTypeBean(optionId, sequence, value,
                repository.findByOptionId(optionId.longValue()).map(CustomTestType::getKind).orElse(null), null, null,
                Objects.equals(getDefaultOptionId(originFieldConfig), optionId), disabled);
    }
}
