package com.soldara.raven.service.impl;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.dao.bean.FieldValueRecord;
import com.soldara.raven.dao.bean.StepFieldValue;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.FieldTestType;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.teststepcustomfield.TestStepCustomFieldCompatibilityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;

public class CustomFieldBeanFactoryImpl implements CustomFieldBeanFactory {

    private final CustomFieldRepository customFieldRepository;
    private final I18nHelper i18nHelper;

    public CustomFieldBeanFactoryImpl(CustomFieldRepository customFieldRepository, I18nHelper i18nHelper) {
        this.customFieldRepository = customFieldRepository;
        this.i18nHelper = i18nHelper;
    }

    /* --------------------- Field beans --------------------- */

    @Override
    public CustomFieldBean fromField(Field field) {
        // Extra config is optional. Without it the field gets rank 0 and is enabled, not required
        // and not deleted.
        Optional<FieldExtCfg> settings = customFieldRepository.findExtraConfig(StepFieldEncoderDecoder.encode(field));
        CustomFieldBean bean = new CustomFieldBean(
                String.valueOf(field.getID()),
                field.getName(),
                field.getDescription(),
                String.valueOf(field.getID()),
                field.getProjectId(),
                field.getType(),
                typeName(field.getType()),
                settings.map(FieldExtCfg::getRank).orElse(0L),
                settings.map(FieldExtCfg::getEnabled).orElse(true),
                field.getEntity(),
                settings.map(FieldExtCfg::getRequired).orElse(false),
                testTypes(field),
                field.getName());
        bean.setDeleted(settings.map(FieldExtCfg::getDeleted).orElse(false));
        return bean;
    }

    @Override
    public CustomFieldBean createFieldBean(Field field) {
        return fromField(field);
    }

    @Override
    public CustomFieldBean create(Field field) {
        return fromField(field);
    }

    @Override
    public CustomFieldBean fromNativeField(FieldExtCfg fieldConfig, NativeField nativeField) {
        // A native field is shown as multi-line text but keeps the NATIVE type. Its name and
        // description are translated from message keys, and it always belongs to test steps.
        CustomFieldBean bean = new CustomFieldBean(
                fieldConfig.getField(),
                i18nHelper.getText(nativeField.getNameKey()),
                i18nHelper.getText(nativeField.getDescriptionKey()),
                nativeField.getFieldKey(),
                fieldConfig.getProject(),
                CustomFieldType2.NATIVE,
                typeName(CustomFieldType2.MULTI_LINE_TEXT),
                fieldConfig.getRank(),
                fieldConfig.getEnabled(),
                FieldEntity.TEST_STEP,
                fieldConfig.getRequired(),
                Collections.emptyList(),
                nativeField.getValueKey());
        bean.setDeleted(fieldConfig.getDeleted());
        return bean;
    }

    @Override
    public List<CustomFieldBean> fromProjectFields(long projectId, ProjectFields projectFields) {
        // Data, option and native fields are merged and sorted by rank. The sort is stable, so
        // fields of equal rank keep the order data, option, native.
        return Stream.of(
                        projectFields.getDataFields().stream().map(this::fromField),
                        projectFields.getOptionFields().stream().map(this::fromField),
                        projectFields.getNativeFields().stream()
                                .map(config -> fromNativeField(config.getExtCfg(), config.getNativeField())))
                .flatMap(beans -> beans)
                .sorted(Comparator.comparingLong(CustomFieldBean::getRank))
                .collect(Collectors.toList());
    }

    @Override
    public List<CustomFieldBean> createFieldBeans(long projectId, ProjectFields projectFields) {
        return fromProjectFields(projectId, projectFields);
    }

    @Override
    public List<CustomFieldBean> createRunFieldBeans(List<TestRunCfMemento> mementos) {
        return mementos.stream()
                .map(this::fromRunMemento)
                .collect(Collectors.toList());
    }

    /**
     * The run keeps the name, type, rank and required flag it had; the description, project and
     * test types come from the field when it still exists, and a field that is gone or deleted
     * marks the bean deleted.
     */
    private CustomFieldBean fromRunMemento(TestRunCfMemento memento) {
        Optional<Field> field = findRunField(memento);
        CustomFieldBean bean = new CustomFieldBean(
                memento.getFieldId(),
                memento.getName(),
                field.map(Field::getDescription).orElse(""),
                memento.getFieldId(),
                field.map(Field::getProjectId).orElse(0L),
                memento.getType(),
                typeName(memento.getType()),
                memento.getRank(),
                true,
                FieldEntity.TEST_RUN,
                memento.getRequired(),
                field.map(this::testTypes).orElseGet(ArrayList::new),
                memento.getName());
        // A field that is missing or no longer found is reported as deleted.
        bean.setDeleted(field.map(this::isDeleted).orElse(true));
        return bean;
    }

    private Optional<Field> findRunField(TestRunCfMemento memento) {
        // Only an all-digit ID is looked up. A null or non-numeric ID counts as no field, and
        // Long.parseLong is never reached for it.
        return Optional.ofNullable(memento.getFieldId())
                .filter(NumberUtils::isDigits)
                .flatMap(id -> customFieldRepository.findField(Long.parseLong(id)));
    }

    private boolean isDeleted(Field field) {
        // A field without extra config counts as not deleted.
        return customFieldRepository.findExtraConfig(StepFieldEncoderDecoder.encode(field))
                .map(FieldExtCfg::getDeleted)
                .orElse(false);
    }

    private String typeName(CustomFieldType2 type) {
        // A null type gives an empty name instead of a lookup.
        return type == null ? "" : i18nHelper.getText(type.getNameKey());
    }

    private List<String> testTypes(Field field) {
        return Stream.of(field.getFieldTestTypes())
                .map(FieldTestType::getTestType)
                .collect(Collectors.toList());
    }

    @Override
    public List<FieldOptionBean> toFieldOptionBeans(List<OptionFieldOpt> options) {
        return options.stream()
                .map(option -> new FieldOptionBean(option.getID(), option.getValue(), (int) option.getRank()))
                .collect(Collectors.toList());
    }

    /* --------------------- Value beans --------------------- */

    @Override
    public FieldValuesBean createFieldValuesBean(List<CustomFieldValueBean> values) {
        return FieldValuesBean.builder().withFields(values).build();
    }

    @Override
    public CustomFieldValueBean createDataValue(Field field) {
        return createEmptyDataBean(field, 0);
    }

    @Override
    public CustomFieldValueBean createOptionValue(Field field) {
        // Lists every option of the field, none of them chosen.
        return new OptionsValueBean(0, fromField(field), toOptionValues(field.getID(), Collections.emptySet()));
    }

    @Override
    public CustomFieldValueBean createNativeValue(FieldExtCfg fieldConfig, NativeField nativeField) {
        return new NativeCustomFieldValueBean(0, fromNativeField(fieldConfig, nativeField), new WikiFieldBean("", ""));
    }

    @Override
    public CustomFieldValueBean createNativeValue(StepFieldValue stepValue, CustomFieldBean customField) {
        return new NativeCustomFieldValueBean(stepValue.getStepId(), customField,
                new WikiFieldBean(stepValue.getValue(), null));
    }

    @Override
    public CustomFieldValueBean createNativeBean(TestStep step, String value, FieldExtCfg fieldConfig,
                                                 NativeField nativeField) {
        return new NativeCustomFieldValueBean(step.getID(), fromNativeField(fieldConfig, nativeField),
                new WikiFieldBean(value, null));
    }

    @Override
    public CustomFieldValueBean createDataBean(DataFieldValue value, Field field) {
        return new DataCustomFieldValueBean(value.getEntityId(), fromField(field), value.getValue());
    }

    @Override
    public CustomFieldValueBean createEmptyDataBean(Field field, int entityId) {
        return new DataCustomFieldValueBean(entityId, fromField(field), "");
    }

    @Override
    public CustomFieldValueBean createOptionBean(Field field, int entityId) {
        // Stored values whose option no longer exists are skipped.
        Set<Integer> chosen = customFieldRepository.findOptionValues(entityId, field.getID()).stream()
                .map(OptionFieldValue::getOptionFieldOpt)
                .filter(option -> option != null)
                .map(OptionFieldOpt::getID)
                .collect(Collectors.toSet());
        return new OptionsValueBean(entityId, fromField(field), toOptionValues(field.getID(), chosen));
    }

    private List<FieldOptionValueBean> toOptionValues(int fieldId, Set<Integer> chosen) {
        // Options follow the repository's order, and each is flagged if its ID is among the chosen
        // ones.
        return customFieldRepository.getFieldOptions(fieldId).stream()
                .map(option -> new FieldOptionValueBean(option.getID(), option.getValue(), chosen.contains(option.getID())))
                .collect(Collectors.toList());
    }

    @Override
    public List<CustomFieldValueBean> createOptionValues(CustomFieldBean customField, List<FieldValueRecord> optionValues,
                                                         Map<Integer, String> options) {
        // Records without an option are dropped. An entity with no option records gets no bean.
        // Entities keep the order in which they first appear.
        Map<Integer, Set<Integer>> chosenByEntity = optionValues.stream()
                .filter(record -> record.getOptionId() != null)
                .collect(Collectors.groupingBy(FieldValueRecord::getEntityId, LinkedHashMap::new,
                        Collectors.mapping(FieldValueRecord::getOptionId, Collectors.toSet())));
        // Options are sorted by ID, so every bean lists them in the same order. For example,
        // records (5,1), (5,3) and (7,2) with options 1, 2 and 3 give entity 5 with 1 and 3
        // chosen, and entity 7 with 2 chosen.
        Map<Integer, String> sortedOptions = new TreeMap<>(options);
        return chosenByEntity.entrySet().stream()
                .map(entry -> new OptionsValueBean(entry.getKey(), customField, sortedOptions.entrySet().stream()
                        .map(option -> new FieldOptionValueBean(option.getKey(), option.getValue(),
                                entry.getValue().contains(option.getKey())))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    @Override
    public CustomFieldValueBean createRunDataValue(TestRunCfMemento memento, TestRunCfValue value) {
        return new DataCustomFieldValueBean(runId(memento), fromRunMemento(memento), value.getValue());
    }

    @Override
    public CustomFieldValueBean createEmptyRunValue(TestRunCfMemento memento) {
        // Option-type fields get an option bean with nothing selected. Every other type, or a null
        // type, gets an empty data value.
        if (memento.getType() != null && memento.getType().getCategory() == CustomFieldCategory.OPTION) {
            return createRunOptionValue(memento, Collections.emptyList());
        }
        return new DataCustomFieldValueBean(runId(memento), fromRunMemento(memento), "");
    }

    @Override
    public CustomFieldValueBean createRunOptionValue(TestRunCfMemento memento, List<TestRunCfValue> values) {
        // Run values are matched to options by their text, not by option ID.
        List<String> selected = values.stream().map(TestRunCfValue::getValue).collect(Collectors.toList());
        List<FieldOptionValueBean> options = findRunField(memento)
                .map(field -> customFieldRepository.getFieldOptions(field.getID()))
                .orElseGet(ArrayList::new).stream()
                .map(option -> new FieldOptionValueBean(option.getID(), option.getValue(), selected.contains(option.getValue())))
                .collect(Collectors.toCollection(ArrayList::new));
        Set<String> known = options.stream().map(FieldOptionValueBean::getValue).collect(Collectors.toSet());
        // Stored values that are not among the field's current options are still shown, as chosen
        // entries with ID -1. If the field is gone, every stored value appears this way.
        selected.stream()
                .filter(value -> !known.contains(value))
                .forEach(value -> options.add(new FieldOptionValueBean(-1, value, true)));
        return new OptionsValueBean(runId(memento), fromRunMemento(memento), options);
    }

    private int runId(TestRunCfMemento memento) {
        // A memento without a test run is reported with run ID 0.
        return memento.getTestRun() == null ? 0 : memento.getTestRun().getID();
    }

    @Override
    public FieldValuesBean createFromStepMemento(TestStepMemento memento, TestRun run) {
        // One value per NativeField constant, in enum order, using the legacy bean built for old
        // steps.
        List<CustomFieldValueBean> fields = Stream.of(NativeField.values())
                .map(nativeField -> (CustomFieldValueBean) new NativeCustomFieldValueBean(memento.getID(),
                        TestStepCustomFieldCompatibilityUtil.getNativeBeanForLegacySteps(nativeField, i18nHelper),
                        new WikiFieldBean(mementoText(memento, nativeField), null)))
                .collect(Collectors.toList());
        return FieldValuesBean.builder()
                .withEntityId(memento.getID())
                .withRank(memento.getIndex())
                .withParentEntityId(run.getID())
                .withFields(fields)
                .withTestVersion(run.getTestVersionId())
                .build();
    }

    private String mementoText(TestStepMemento memento, NativeField nativeField) {
        // Every constant other than STEP and DATA reads the expected result, and so would any
        // constant added later.
        switch (nativeField) {
            case STEP:
                return memento.getStep();
            case DATA:
                return memento.getData();
            default:
                return memento.getExpectedResult();
        }
    }

    /* --------------------- Mementos --------------------- */

    @Override
    public OperationResult<CustomFieldMementoBean> createMementoBean(FieldValuesBean values, int testStepMementoId) {
        // The new memento bean gets ID -1. A serialization failure gives a failed result instead
        // of a bean.
        return serializeValues(values)
                .map(json -> new CustomFieldMementoBean(-1, testStepMementoId, json, (int) values.getRank()))
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("Failed to serialise the test step values"));
    }

    @Override
    public CustomFieldMementoBean toMementoBean(CustomFieldMemento memento) {
        // A memento without a step memento gets step memento ID 0.
        int stepMementoId = memento.getTestStepMemento() == null ? 0 : memento.getTestStepMemento().getID();
        // The rank is read back from the stored JSON, and it is 0 when that cannot be read.
        int rank = RavenCustomFieldUtil.getFieldValuesBean(memento).map(values -> (int) values.getRank()).orElse(0);
        return new CustomFieldMementoBean(memento.getID(), stepMementoId, memento.getValue(), rank);
    }

    @Override
    public Optional<String> serializeValues(FieldValuesBean values) {
        return RavenCustomFieldUtil.map(values);
    }
}
