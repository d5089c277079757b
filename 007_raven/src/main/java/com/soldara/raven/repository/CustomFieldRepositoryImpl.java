package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.MappedOptionBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldConfig2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.FieldTestType;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.StepFieldEncoderDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-field settings (rank, enabled, required, deleted) live in separate rows keyed by the encoded
 * field, not by the field id, and their row ids are cached in extCfgIds.
 */
public class CustomFieldRepositoryImpl implements CustomFieldRepository {

    private static final Logger log = LoggerFactory.getLogger(CustomFieldRepositoryImpl.class);

    private final ActiveObjects activeObjects;
    /**
     * Settings row ids by encoded field key; an empty entry remembers that there is none.
     */
    private final Map<String, Optional<Integer>> extCfgIds = new ConcurrentHashMap<>();

    public CustomFieldRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /* --------------------- Fields --------------------- */

    @Override
    public OperationResult<String> insertCustomField(CustomFieldBean customFieldBean) {
        // Success carries the new field id as a string; a null row from create becomes a failure
        // naming the field.
        return createField(customFieldBean)
                .map(field -> OperationResult.success(String.valueOf(field.getID())))
                .orElseGet(() -> OperationResult.fail("Failed to create field " + customFieldBean.getName()));
    }

    @Override
    public OperationResult<String> updateCustomField(CustomFieldBean customFieldBean) {
        return findField(customFieldBean.getIdNumeric())
                .map(field -> updateField(field, customFieldBean))
                .orElseGet(() -> OperationResult.fail("Field not found"));
    }

    /**
     * A rank of zero or less keeps the stored rank, and null test types keep the stored ones while
     * an empty list clears them. Enabled and required are always overwritten.
     */
    private OperationResult<String> updateField(Field field, CustomFieldBean customFieldBean) {
        field.setName(customFieldBean.getName());
        field.setDescription(customFieldBean.getDescription());
        field.save();
        if (customFieldBean.getFieldTestTypes() != null) {
            replaceTestTypes(field, customFieldBean.getFieldTestTypes());
        }
        // A field without a settings row gets one here, ranked after the entity's highest rank,
        // before the bean values apply.
        FieldExtCfg extCfg = findOrCreateExtCfg(field);
        if (customFieldBean.getRank() > 0) {
            extCfg.setRank(customFieldBean.getRank());
        }
        extCfg.setEnabled(customFieldBean.getEnabled());
        extCfg.setRequired(customFieldBean.getRequired());
        extCfg.save();
        return OperationResult.success(String.valueOf(field.getID()));
    }

    @Override
    public OperationResult<String> deleteCustomField(CustomFieldBean customFieldBean) {
        return findField(customFieldBean.getIdNumeric())
                .map(field -> {
                    String id = String.valueOf(field.getID());
                    removeField(field);
                    return OperationResult.success(id);
                })
                .orElseGet(() -> OperationResult.fail("Field not found"));
    }

    @Override
    public Optional<Field> createField(CustomFieldBean customFieldBean) {
        Field field = activeObjects.create(Field.class,
                new DBParam(Field.NAME, customFieldBean.getName()),
                new DBParam(Field.DESCRIPTION, customFieldBean.getDescription()),
                new DBParam(Field.PROJECT_ID, customFieldBean.getProjectId()),
                new DBParam(Field.TYPE, customFieldBean.getType()),
                new DBParam(Field.ENTITY, customFieldBean.getEntity()));
        if (field == null) {
            return Optional.empty();
        }
        // The caller's bean gets the new id before test types and settings are written.
        customFieldBean.setId(String.valueOf(field.getID()));
        if (customFieldBean.getFieldTestTypes() != null) {
            replaceTestTypes(field, customFieldBean.getFieldTestTypes());
        }
        // Without a rank, the field goes after the entity's highest one: ranks 1, 3 and 7 give 8,
        // and no settings give 1.
        long rank = customFieldBean.getRank() > 0 ? customFieldBean.getRank()
                : nextRank(customFieldBean.getProjectId(), customFieldBean.getEntity());
        createExtCfg(StepFieldEncoderDecoder.encode(field), rank, field.getProjectId(), customFieldBean.getEnabled(),
                customFieldBean.getRequired());
        return Optional.of(field);
    }

    @Override
    public OperationResult<String> deleteField(long fieldId) {
        return updateSettings(fieldId, extCfg -> extCfg.setDeleted(true));
    }

    @Override
    public OperationResult<String> restoreField(long fieldId) {
        return updateSettings(fieldId, extCfg -> extCfg.setDeleted(false));
    }

    @Override
    public OperationResult<String> enableField(long fieldId) {
        return updateSettings(fieldId, extCfg -> extCfg.setEnabled(true));
    }

    @Override
    public OperationResult<String> disableField(long fieldId) {
        return updateSettings(fieldId, extCfg -> extCfg.setEnabled(false));
    }

    /**
     * Creates a settings row when it is missing, so a flag change always has a row to land on.
     */
    private OperationResult<String> updateSettings(long fieldId, Consumer<FieldExtCfg> change) {
        return findField(fieldId)
                .map(field -> {
                    FieldExtCfg extCfg = findOrCreateExtCfg(field);
                    change.accept(extCfg);
                    extCfg.save();
                    return OperationResult.success(String.valueOf(field.getID()));
                })
                .orElseGet(() -> OperationResult.fail("Field not found"));
    }

    @Override
    public Optional<Field> findField(long fieldId) {
        // Ids outside 1 to Integer.MAX_VALUE return empty before the int cast; 2147483648 would
        // otherwise wrap to a negative id.
        if (fieldId <= 0 || fieldId > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        return Optional.ofNullable(activeObjects.get(Field.class, (int) fieldId));
    }

    @Override
    public Optional<Field> findField(long projectId, FieldEntity entity, String name) {
        return findProjectFields(projectId).stream()
                .filter(field -> field.getEntity() == entity)
                .filter(field -> StringUtils.equals(field.getName(), name))
                .findFirst();
    }

    @Override
    public Optional<Field> findOptionField(long fieldId) {
        return findField(fieldId).filter(field -> field.getType() != null
                && field.getType().getCategory() == CustomFieldCategory.OPTION);
    }

    private List<Field> findProjectFields(long projectId) {
        return Arrays.asList(activeObjects.find(Field.class,
                Query.select().where(Field.PROJECT_ID + " = ?", projectId).order(Field.ID + " ASC")));
    }

    private List<Field> findProjectFields(long projectId, FieldEntity entity) {
        return findProjectFields(projectId).stream()
                .filter(field -> field.getEntity() == entity)
                .collect(Collectors.toList());
    }

    /**
     * Option values go before their options and everything else before the field row, so no row is
     * left pointing at a deleted parent.
     */
    private void removeField(Field field) {
        deleteOptionValues(field.getID(), null);
        activeObjects.deleteWithSQL(DataFieldValue.class, DataFieldValue.FIELD_ID + " = ?", field.getID());
        activeObjects.deleteWithSQL(OptionFieldOpt.class, OptionFieldOpt.FIELD_ID + " = ?", field.getID());
        activeObjects.deleteWithSQL(FieldTestType.class, FieldTestType.FIELD + " = ?", field.getID());
        String key = StepFieldEncoderDecoder.encode(field);
        activeObjects.deleteWithSQL(FieldExtCfg.class, FieldExtCfg.FIELD + " = ?", key);
        // The cached settings id goes with its row, so no lookup hands back the id of a deleted
        // row.
        extCfgIds.remove(key);
        activeObjects.delete(field);
    }

    private long nextRank(long projectId, FieldEntity entity) {
        // Every entity other than TEST_RUN is ranked among the step settings. Those include native
        // fields, so a new step field also goes after them.
        Stream<FieldExtCfg> configs = entity == FieldEntity.TEST_RUN ? findTestRunExtCfgs(projectId).stream()
                : findTestStepExtCfgs(projectId).stream();
        return configs.mapToLong(FieldExtCfg::getRank).max().orElse(0L) + 1;
    }

    /* --------------------- Test types --------------------- */

    private void replaceTestTypes(Field field, List<String> testTypes) {
        // Delete then insert; null entries and duplicates in the list are dropped, so each test
        // type is stored once.
        activeObjects.deleteWithSQL(FieldTestType.class, FieldTestType.FIELD + " = ?", field.getID());
        testTypes.stream().filter(Objects::nonNull).distinct()
                .forEach(testType -> createTestType(field.getID(), testType));
    }

    private void createTestType(int fieldId, String testType) {
        activeObjects.create(FieldTestType.class,
                new DBParam(FieldTestType.FIELD, fieldId),
                new DBParam(FieldTestType.TEST_TYPE, testType));
    }

    @Override
    public void addTestType(int fieldId, String testType) {
        // Creates only when the field and test type pair is absent, so repeated calls keep a
        // single row.
        boolean present = activeObjects.count(FieldTestType.class, Query.select()
                .where(FieldTestType.FIELD + " = ? AND " + FieldTestType.TEST_TYPE + " = ?", fieldId, testType)) > 0;
        if (!present) {
            createTestType(fieldId, testType);
        }
    }

    /* --------------------- Options --------------------- */

    @Override
    public List<OptionFieldOpt> getFieldOptions(long fieldId) {
        // Equal ranks fall back to creation order by id. The result is a modifiable copy.
        return new ArrayList<>(Arrays.asList(activeObjects.find(OptionFieldOpt.class,
                Query.select().where(OptionFieldOpt.FIELD_ID + " = ?", fieldId)
                        .order(OptionFieldOpt.RANK + " ASC, " + OptionFieldOpt.ID + " ASC"))));
    }

    /**
     * The list is the full new set of options. An id that is not one of this field's options
     * creates a new option. Stored options missing from the list are deleted with the values that
     * chose them, so an empty list removes all options.
     */
    @Override
    public OperationResult<String> updateOptions(Field field, List<MappedOptionBean> options) {
        Map<Integer, OptionFieldOpt> existing = getFieldOptions(field.getID()).stream()
                .collect(Collectors.toMap(OptionFieldOpt::getID, option -> option));
        Set<Integer> kept = new HashSet<>();
        for (MappedOptionBean mapped : options) {
            FieldOptionBean option = mapped.getOption();
            OptionFieldOpt stored = existing.get(option.getId());
            if (stored == null) {
                stored = activeObjects.create(OptionFieldOpt.class,
                        new DBParam(OptionFieldOpt.VALUE, option.getValue()),
                        new DBParam(OptionFieldOpt.RANK, (long) option.getRank()),
                        new DBParam(OptionFieldOpt.FIELD_ID, field.getID()));
            } else {
                stored.setValue(option.getValue());
                stored.setRank(option.getRank());
                stored.save();
            }
            kept.add(stored.getID());
        }
        for (OptionFieldOpt option : existing.values()) {
            if (!kept.contains(option.getID())) {
                activeObjects.deleteWithSQL(OptionFieldValue.class, OptionFieldValue.OPTION_FIELD_OPT_ID + " = ?",
                        option.getID());
                activeObjects.delete(option);
            }
        }
        return OperationResult.success(String.valueOf(field.getID()));
    }

    @Override
    public int mergeOptions(List<FieldOptionBean> options) {
        int merged = 0;
        for (FieldOptionBean candidate : options) {
            OptionFieldOpt option = activeObjects.get(OptionFieldOpt.class, candidate.getId());
            if (option == null || option.getField() == null) {
                continue;
            }
            // With options 4, 9 and 12 all valued "A", candidate 12 folds into 4.
            Optional<OptionFieldOpt> target = getFieldOptions(option.getField().getID()).stream()
                    .filter(other -> other.getID() != option.getID())
                    .filter(other -> StringUtils.equals(other.getValue(), option.getValue()))
                    .min(Comparator.comparingInt(OptionFieldOpt::getID));
            if (target.isPresent()) {
                // Values move before the option is deleted, so none are left pointing at it.
                moveOptionValues(option, target.get());
                activeObjects.delete(option);
                merged++;
            }
        }
        return merged;
    }

    /**
     * Points the values that chose the option at the target option; an entity that already chose
     * the target keeps a single value.
     */
    private void moveOptionValues(OptionFieldOpt option, OptionFieldOpt target) {
        OptionFieldValue[] values = activeObjects.find(OptionFieldValue.class,
                Query.select().where(OptionFieldValue.OPTION_FIELD_OPT_ID + " = ?", option.getID()));
        for (OptionFieldValue value : values) {
            // Checked per value, so an entity never ends up with two rows for the target option.
            boolean chosen = activeObjects.count(OptionFieldValue.class, Query.select()
                    .where(OptionFieldValue.OPTION_FIELD_OPT_ID + " = ? AND " + OptionFieldValue.ENTITY_ID + " = ?",
                            target.getID(), value.getEntityId())) > 0;
            if (chosen) {
                activeObjects.delete(value);
            } else {
                value.setOptionFieldOpt(target);
                value.save();
            }
        }
    }

    /* --------------------- Position --------------------- */

    @Override
    public int getFieldLevel(Field field) {
        // Rank narrowed to int; a field without settings is at level 0.
        return findExtraConfig(StepFieldEncoderDecoder.encode(field)).map(extCfg -> (int) extCfg.getRank()).orElse(0);
    }

    @Override
    public int getFieldColumn(Field field) {
        // Data rows count one each, option values one per distinct entity: 5 data rows plus option
        // rows for entities 1, 1 and 2 give 7.
        int dataValues = activeObjects.count(DataFieldValue.class,
                Query.select().where(DataFieldValue.FIELD_ID + " = ?", field.getID()));
        Set<Integer> optionEntities = Arrays.stream(activeObjects.find(OptionFieldValue.class,
                        Query.select().where(OptionFieldValue.FIELD_ID + " = ?", field.getID())))
                .map(OptionFieldValue::getEntityId)
                .collect(Collectors.toSet());
        return dataValues + optionEntities.size();
    }

    @Override
    public int getFieldOffset(Field field) {
        // Position among the project's fields of the same entity, by level with ties broken by
        // field id.
        List<String> keys = findProjectFields(field.getProjectId(), field.getEntity()).stream()
                .sorted(Comparator.comparingLong(this::getFieldLevel).thenComparingInt(Field::getID))
                .map(StepFieldEncoderDecoder::encode)
                .collect(Collectors.toList());
        return keys.indexOf(StepFieldEncoderDecoder.encode(field));
    }

    /* --------------------- Settings --------------------- */

    @Override
    public Optional<FieldExtCfg> findExtraConfig(String encodedField) {
        // Results are cached, absence included; a remembered absence lasts until createExtCfg,
        // removeField or clearCache replaces or drops it.
        if (encodedField == null) {
            return Optional.empty();
        }
        Optional<Integer> id = extCfgIds.computeIfAbsent(encodedField, key -> Arrays.stream(
                activeObjects.find(FieldExtCfg.class, Query.select().where(FieldExtCfg.FIELD + " = ?", key)
                        .order(FieldExtCfg.ID + " ASC").limit(1)))
                .findFirst().map(FieldExtCfg::getID));
        Optional<FieldExtCfg> extCfg = id.map(value -> activeObjects.get(FieldExtCfg.class, value));
        if (id.isPresent() && !extCfg.isPresent()) {
            // the cached row is gone: look it up again
            extCfgIds.remove(encodedField);
            // One retry at most: the fresh lookup either finds a row that exists or caches its
            // absence.
            return findExtraConfig(encodedField);
        }
        return extCfg;
    }

    @Override
    public Optional<FieldExtCfg> findNativeFieldConfig(String fieldId) {
        // Only settings whose key decodes as a native field.
        return findExtraConfig(fieldId).filter(extCfg -> StepFieldEncoderDecoder.decodeNativeField(extCfg).isPresent());
    }

    @Override
    public List<FieldConfig2> findNativeFieldConfigs(long projectId) {
        // Reading creates missing native settings rows, so this call writes on first use. The sort
        // is stable, so equal ranks keep enum order.
        return Stream.of(NativeField.values())
                .map(nativeField -> new FieldConfig2(findOrCreateNativeExtCfg(nativeField, projectId), nativeField))
                .sorted(Comparator.comparingLong(config -> config.getExtCfg().getRank()))
                .collect(Collectors.toList());
    }

    private FieldExtCfg findOrCreateNativeExtCfg(NativeField nativeField, long projectId) {
        String key = StepFieldEncoderDecoder.encode(nativeField, projectId);
        // A new native settings row starts at the native field's own rank, enabled and not
        // required.
        return findExtraConfig(key).orElseGet(() -> createExtCfg(key, nativeField.getRank(), projectId, true, false));
    }

    private FieldExtCfg findOrCreateExtCfg(Field field) {
        String key = StepFieldEncoderDecoder.encode(field);
        return findExtraConfig(key).orElseGet(() -> createExtCfg(key,
                nextRank(field.getProjectId(), field.getEntity()), field.getProjectId(), true, false));
    }

    private FieldExtCfg createExtCfg(String key, long rank, long projectId, boolean enabled, boolean required) {
        FieldExtCfg extCfg = activeObjects.create(FieldExtCfg.class,
                new DBParam(FieldExtCfg.FIELD, key),
                new DBParam(FieldExtCfg.RANK, rank),
                new DBParam(FieldExtCfg.PROJECT, projectId),
                new DBParam(FieldExtCfg.ENABLED, enabled),
                new DBParam(FieldExtCfg.REQUIRED, required),
                new DBParam(FieldExtCfg.DELETED, false));
        // Replaces any remembered absence for the key.
        extCfgIds.put(key, Optional.of(extCfg.getID()));
        return extCfg;
    }

    private List<FieldExtCfg> findProjectExtCfgs(long projectId) {
        return Arrays.asList(activeObjects.find(FieldExtCfg.class,
                Query.select().where(FieldExtCfg.PROJECT + " = ?", projectId)
                        .order(FieldExtCfg.RANK + " ASC, " + FieldExtCfg.ID + " ASC")));
    }

    @Override
    public List<FieldExtCfg> findTestStepExtCfgs(Long projectId) {
        // A HashSet is named because native keys are added afterwards; Collectors.toSet gives no
        // promise of a mutable set.
        Set<String> keys = findProjectFields(projectId, FieldEntity.TEST_STEP).stream()
                .map(StepFieldEncoderDecoder::encode)
                .collect(Collectors.toCollection(HashSet::new));
        Stream.of(NativeField.values()).forEach(nativeField -> keys.add(StepFieldEncoderDecoder.encode(nativeField, projectId)));
        // Settings rows whose key is in neither set, such as those of test run fields, are left
        // out.
        return findProjectExtCfgs(projectId).stream()
                .filter(extCfg -> keys.contains(extCfg.getField()))
                .collect(Collectors.toList());
    }

    @Override
    public List<FieldExtCfg> findTestRunExtCfgs(Long projectId) {
        // Test run settings have no native fields.
        Set<String> keys = findProjectFields(projectId, FieldEntity.TEST_RUN).stream()
                .map(StepFieldEncoderDecoder::encode)
                .collect(Collectors.toSet());
        return findProjectExtCfgs(projectId).stream()
                .filter(extCfg -> keys.contains(extCfg.getField()))
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<String> updateDataFieldRank(Field field, long rank) {
        // Creates the settings row first when it is missing; the new rank then overwrites the
        // computed one.
        return updateRank(findOrCreateExtCfg(field), rank);
    }

    @Override
    public OperationResult<String> updateOptionFieldRank(Field field, long rank) {
        return updateRank(findOrCreateExtCfg(field), rank);
    }

    @Override
    public OperationResult<String> updateNativeFieldRank(FieldExtCfg fieldConfig, long rank) {
        return updateRank(fieldConfig, rank);
    }

    private OperationResult<String> updateRank(FieldExtCfg extCfg, long rank) {
        extCfg.setRank(rank);
        extCfg.save();
        // Succeeds with the encoded field key, not the field id.
        return OperationResult.success(extCfg.getField());
    }

    @Override
    public void clearCache() {
        extCfgIds.clear();
    }

    /* --------------------- Values --------------------- */

    @Override
    public Optional<DataFieldValue> updateDataValue(Field field, DataCustomFieldValueBean value) {
        // With several rows for the entity and field, the lowest id is the one updated.
        Optional<DataFieldValue> stored = findDataFieldValue(value.getEntityId(), field.getID());
        if (stored.isPresent()) {
            stored.get().setValue(value.getValue());
            stored.get().save();
            return stored;
        }
        return Optional.ofNullable(activeObjects.create(DataFieldValue.class,
                new DBParam(DataFieldValue.FIELD_ID, field.getID()),
                new DBParam(DataFieldValue.ENTITY_ID, value.getEntityId()),
                new DBParam(DataFieldValue.VALUE, value.getValue())));
    }

    @Override
    public Optional<List<OptionFieldValue>> updateMultiOptionValue(Field field, OptionsValueBean value) {
        return saveOptionValues(field, value, selectedOptionIds(value));
    }

    @Override
    public Optional<List<OptionFieldValue>> updateSingleOptionValue(Field field, OptionsValueBean value) {
        List<Integer> selected = selectedOptionIds(value);
        // Counted after duplicate ids are removed, so one option ticked twice still passes.
        // Rejected requests leave the stored values as they are.
        if (selected.size() > 1) {
            log.warn("More than one option selected for single option field {}", field.getID());
            return Optional.empty();
        }
        return saveOptionValues(field, value, selected);
    }

    private List<Integer> selectedOptionIds(OptionsValueBean value) {
        // No options, or none selected, gives an empty list, and saving that clears the entity's
        // values.
        return value.getOptions() == null ? Collections.emptyList() : value.getOptions().stream()
                .filter(FieldOptionValueBean::getSelected)
                .map(FieldOptionValueBean::getId)
                .distinct()
                .collect(Collectors.toList());
    }

    private Optional<List<OptionFieldValue>> saveOptionValues(Field field, OptionsValueBean value, List<Integer> selected) {
        Set<Integer> fieldOptions = getFieldOptions(field.getID()).stream().map(OptionFieldOpt::getID)
                .collect(Collectors.toSet());
        // Checked before anything is deleted, so an option of another field leaves the stored
        // values untouched.
        if (!fieldOptions.containsAll(selected)) {
            log.warn("Option not of field {} in {}", field.getID(), selected);
            return Optional.empty();
        }
        // Replace-all: the entity's previous selections are removed before the new rows are
        // written.
        deleteOptionValues(field.getID(), value.getEntityId());
        List<OptionFieldValue> created = new ArrayList<>();
        for (Integer optionId : selected) {
            created.add(activeObjects.create(OptionFieldValue.class,
                    new DBParam(OptionFieldValue.FIELD_ID, field.getID()),
                    new DBParam(OptionFieldValue.ENTITY_ID, value.getEntityId()),
                    new DBParam(OptionFieldValue.OPTION_FIELD_OPT_ID, optionId)));
        }
        return Optional.of(created);
    }

    /**
     * Deletes the option values of the field, of one entity when entityId is given.
     */
    private void deleteOptionValues(int fieldId, Integer entityId) {
        // A null entityId removes the values of every entity.
        if (entityId == null) {
            activeObjects.deleteWithSQL(OptionFieldValue.class, OptionFieldValue.FIELD_ID + " = ?", fieldId);
        } else {
            activeObjects.deleteWithSQL(OptionFieldValue.class,
                    OptionFieldValue.FIELD_ID + " = ? AND " + OptionFieldValue.ENTITY_ID + " = ?", fieldId, entityId);
        }
    }

    @Override
    public Optional<DataFieldValue> findDataFieldValue(int entityId, int fieldId) {
        return Arrays.stream(activeObjects.find(DataFieldValue.class, Query.select()
                .where(DataFieldValue.ENTITY_ID + " = ? AND " + DataFieldValue.FIELD_ID + " = ?", entityId, fieldId)
                .order(DataFieldValue.ID + " ASC").limit(1))).findFirst();
    }

    @Override
    public List<OptionFieldValue> findOptionValues(int entityId, int fieldId) {
        return Arrays.asList(activeObjects.find(OptionFieldValue.class, Query.select()
                .where(OptionFieldValue.ENTITY_ID + " = ? AND " + OptionFieldValue.FIELD_ID + " = ?", entityId, fieldId)
                .order(OptionFieldValue.ID + " ASC")));
    }

    /* --------------------- Project views --------------------- */

    @Override
    public ProjectFields getProjectFields(long projectId) {
        // Only test step fields; a field with no type falls into neither list. The native list may
        // create settings rows.
        List<Field> fields = findProjectFields(projectId, FieldEntity.TEST_STEP);
        return new ProjectFields(ofCategory(fields, CustomFieldCategory.DATA), ofCategory(fields, CustomFieldCategory.OPTION),
                findNativeFieldConfigs(projectId));
    }

    @Override
    public ProjectFields getTestStepFields(long projectId) {
        return getProjectFields(projectId);
    }

    @Override
    public ProjectFields getProjectDataFields(long projectId) {
        return getProjectFields(projectId);
    }

    @Override
    public ProjectFields getProjectOptionFields(long projectId) {
        return getProjectFields(projectId);
    }

    @Override
    public ProjectFields getProjectNativeFields(long projectId) {
        // Native fields only; the data and option lists are empty.
        return new ProjectFields(new ArrayList<>(), new ArrayList<>(), findNativeFieldConfigs(projectId));
    }

    @Override
    public ProjectFields getProjectTestRunFields(long projectId) {
        List<Field> fields = findProjectFields(projectId, FieldEntity.TEST_RUN);
        // Test run views carry no native fields.
        return new ProjectFields(ofCategory(fields, CustomFieldCategory.DATA), ofCategory(fields, CustomFieldCategory.OPTION),
                new ArrayList<>());
    }

    private List<Field> ofCategory(List<Field> fields, CustomFieldCategory category) {
        return fields.stream()
                .filter(field -> field.getType() != null && field.getType().getCategory() == category)
                .collect(Collectors.toList());
    }

    /* --------------------- Counts --------------------- */

    @Override
    public int countFields(long projectId, FieldEntity entity, String testType) {
        // Fields flagged deleted are left out, while fields without settings count. A null
        // testType applies no test-type filter.
        return (int) findProjectFields(projectId, entity).stream()
                .filter(field -> !findExtraConfig(StepFieldEncoderDecoder.encode(field)).map(FieldExtCfg::getDeleted)
                        .orElse(false))
                .filter(field -> testType == null || Arrays.stream(field.getFieldTestTypes())
                        .anyMatch(fieldTestType -> StringUtils.equals(fieldTestType.getTestType(), testType)))
                .count();
    }

    @Override
    public int countFields(long projectId, FieldEntity entity) {
        return countFields(projectId, entity, null);
    }

    @Override
    public int countFieldsByTestType(long projectId, FieldEntity entity, String testType) {
        return countFields(projectId, entity, testType);
    }

    @Override
    public int countCustomFields(long projectId, FieldEntity entity) {
        return findProjectFields(projectId, entity).size();
    }

    /* --------------------- Projects and steps --------------------- */

    @Override
    public void deleteByProject(long projectId) {
        // Removing each field drops its own settings. The project-wide delete then takes the
        // native settings, and the whole cache is cleared because their keys were cached too.
        findProjectFields(projectId).forEach(this::removeField);
        activeObjects.deleteWithSQL(FieldExtCfg.class, FieldExtCfg.PROJECT + " = ?", projectId);
        clearCache();
    }

    @Override
    public void assignProject(TestStep step, long projectId) {
        for (Field field : ofCategory(findProjectFields(projectId, FieldEntity.TEST_STEP), CustomFieldCategory.DATA)) {
            if (!findDataFieldValue(step.getID(), field.getID()).isPresent()) {
                activeObjects.create(DataFieldValue.class,
                        new DBParam(DataFieldValue.FIELD_ID, field.getID()),
                        new DBParam(DataFieldValue.ENTITY_ID, step.getID()),
                        new DBParam(DataFieldValue.VALUE, ""));
            }
        }
    }

    @Override
    public boolean hasStepFields(TestStep step, long projectId) {
        Set<Integer> fieldIds = findProjectFields(projectId, FieldEntity.TEST_STEP).stream().map(Field::getID)
                .collect(Collectors.toSet());
        // No step fields means nothing to match, and both queries are skipped.
        if (fieldIds.isEmpty()) {
            return false;
        }
        boolean hasData = Arrays.stream(activeObjects.find(DataFieldValue.class,
                        Query.select().where(DataFieldValue.ENTITY_ID + " = ?", step.getID())))
                .anyMatch(value -> value.getField() != null && fieldIds.contains(value.getField().getID()));
        // Only values of this project's step fields count. Option values are read only when no
        // data value matched.
        return hasData || Arrays.stream(activeObjects.find(OptionFieldValue.class,
                        Query.select().where(OptionFieldValue.ENTITY_ID + " = ?", step.getID())))
                .anyMatch(value -> value.getField() != null && fieldIds.contains(value.getField().getID()));
    }

    /* --------------------- Mementos --------------------- */

    @Override
    public Optional<CustomFieldMemento> findMemento(int testStepMementoId) {
        // With several mementos for the step memento id, the lowest id wins.
        return Arrays.stream(activeObjects.find(CustomFieldMemento.class, Query.select()
                .where(CustomFieldMemento.TEST_STEP_MEMENTO_ID + " = ?", testStepMementoId)
                .order(CustomFieldMemento.ID + " ASC").limit(1))).findFirst();
    }

    @Override
    public Optional<CustomFieldMemento> findMementoByEntityId(int testStepMementoId) {
        return findMemento(testStepMementoId);
    }

    @Override
    public Optional<CustomFieldMemento> createMemento(CustomFieldMementoBean memento) {
        // The attachment hash always starts at 0.
        return Optional.ofNullable(activeObjects.create(CustomFieldMemento.class,
                new DBParam(CustomFieldMemento.TEST_STEP_MEMENTO_ID, memento.getEntityId()),
                new DBParam(CustomFieldMemento.VALUE, memento.getValue()),
                new DBParam(CustomFieldMemento.ATTACHMENT_HASH, 0)));
    }

    @Override
    public void updateMementoValue(CustomFieldMemento memento, String value) {
        memento.setValue(value);
        memento.save();
    }
}
