/*
 * Imports Zephyr custom field definitions for one Jira project and converts Zephyr field values
 * into forms suited to each field type. The two getters query Zephyr's custom field tables,
 * filtering by entity type and project. importCustomFields then maps each returned row to a field
 * bean and checks it against the project's existing fields. It reuses a field with the same
 * normalized name and type, otherwise creates a new one, prefixing the name first when only the
 * name collides, and copies Zephyr option values onto option-category fields. fetchCustomFields
 * sets the shared project field before readCustomFieldRows reads it, so that callback relies on
 * being run from inside it.
 */
package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.beans.customfields.MappedOptionBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.zephyrimport.exception.ZephyrImportException;
import com.soldara.raven.zephyrimport.util.CustomFieldNames;
import com.soldara.raven.zephyrimport.util.FieldNameNormalizer;
import com.soldara.raven.zephyrimport.bean.CustomFieldOptionRow;
import com.soldara.raven.zephyrimport.bean.CustomFieldRow;
import com.soldara.raven.zephyrimport.bean.FieldValueSource;
import com.soldara.raven.zephyrimport.bean.ImportResult;
import com.soldara.raven.zephyrimport.bean.TestTypeBean;
import com.soldara.raven.zephyrimport.model.ZephyrCustomFieldOptions;
import com.soldara.raven.zephyrimport.model.ZephyrTable;
import com.soldara.raven.zephyrimport.service.CustomFieldsImporterService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrCustomFieldsImporterServiceImpl implements CustomFieldsImporterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZephyrCustomFieldsImporterServiceImpl.class);

    /**
     * Matched against the ZFJENTITY_TYPE column of the custom field table to select step-level
     * fields.
     */
    private static final String TEST_STEP_TYPE = "TESTSTEP";
    /**
     * Matched against the same ZFJENTITY_TYPE column to select execution-level fields.
     */
    private static final String EXECUTION_TYPE = "EXECUTION";

    private final RavenFieldManager fieldManager;
    private final FieldTypeHelper fieldTypeHelper;
    private final ActiveObjects activeObjects;
    private final DAOContext daoContext;
    private final CustomFieldBeanFactory beanFactory;
    private final CustomTestTypeManager testTypeManager;
    private final I18nHelper i18n;

    private Project project;

    public ZephyrCustomFieldsImporterServiceImpl(ActiveObjects activeObjects, DAOContext daoContext, RavenFieldManager fieldManager,
                                                 FieldTypeHelper fieldTypeHelper, CustomFieldBeanFactory beanFactory, CustomTestTypeManager testTypeManager, I18nHelper i18n) {
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
        this.fieldManager = fieldManager;
        this.fieldTypeHelper = fieldTypeHelper;
        this.beanFactory = beanFactory;
        this.testTypeManager = testTypeManager;
        this.i18n = i18n;
    }

    @Override
    public List<CustomFieldRow> getTestStepCustomFields(Project project) {
        return fetchCustomFields(project, TEST_STEP_TYPE);
    }

    @Override
    public List<CustomFieldRow> getExecutionCustomFields(Project project) {
        return fetchCustomFields(project, EXECUTION_TYPE);
    }

    private synchronized List<CustomFieldRow> fetchCustomFields(Project project, String type) {
        // Stored on the instance because readCustomFieldRows, passed as a callback, has no project
        // parameter. Calls are synchronized so concurrent calls with different projects do not overwrite this field.
        this.project = project;

        final StringBuilder sql = new StringBuilder();
        // Joins each custom field to its project link rows and keeps only rows whose entity type
        // equals the given type and whose project id equals the given project's id. Table and
        // column names go through daoContext so they match the database's naming.
        sql.append("SELECT CF.").append(daoContext.getColumnName("ID"))
                .append(", CF.").append(daoContext.getColumnName("NAME"))
                .append(", CF.").append(daoContext.getColumnName("DESCRIPTION"))
                .append(", CF.").append(daoContext.getColumnName("CUSTOM_FIELD_TYPE"))
                .append(" FROM ").append(daoContext.getTableName(ZephyrTable.CUSTOM_FIELD.getTableName())).append(" CF")
                .append(" JOIN ").append(daoContext.getTableName(ZephyrTable.CUSTOM_FIELD_PROJECT.getTableName())).append(" CFP")
                .append(" ON CF.").append(daoContext.getColumnName("ID")).append(" = CFP.").append(daoContext.getColumnName("CUSTOM_FIELD_ID"))
                .append(" WHERE CF.").append(daoContext.getColumnName("ZFJENTITY_TYPE")).append(" = ").append("'" + type + "'")
                .append(" AND CFP.").append(daoContext.getColumnName("PROJECT_ID")).append(" = ").append(project.getId());

        // An empty list is passed as the third argument alongside the row reader.
        return daoContext.executeQuery(sql, this::readCustomFieldRows, Collections.emptyList());
    }

    @Override
    @Nonnull
    public ImportResult importCustomFields(@NotNull List<CustomFieldRow> customFieldRows, @NotNull Project project,
                                           @Nonnull ProgressState progressState, @Nonnull FieldEntity entity) {
        ImportResult importResult = new ImportResult();

        // A null or empty input gives back an empty ImportResult without touching the project's
        // fields.
        if (CollectionUtils.isEmpty(customFieldRows)) {
            return importResult;
        }

        // Any entity other than TEST_STEP takes the test run field set, so the existing fields to
        // compare against follow the entity being imported.
        ProjectFields projectFields = entity.equals(FieldEntity.TEST_STEP) ?
                fieldTypeHelper.getTestStepProjectFields(project) : fieldTypeHelper.getTestRunProjectFields(project);
        // Data fields and option fields are merged into one list, because matching and renaming
        // below look at names across both kinds.
        List<Field> nonNativeCustomFields = Stream.concat(projectFields.getDataFields().stream(), projectFields.getOptionFields().stream())
                .collect(Collectors.toList());

        // Rows are handled one by one. A row that yields no bean is skipped, with its warning
        // already recorded, and does not stop the rows after it.
        customFieldRows.forEach(customFieldRow -> {
            CustomFieldBean zephyrCustomFieldBean = importCustomField(project, customFieldRow, nonNativeCustomFields, progressState, entity);

            if (zephyrCustomFieldBean != null) {
                // Options are copied even when an existing field was reused. createFieldOptions
                // ignores fields that are not in the option category.
                importFieldOptions(Long.valueOf(customFieldRow.getId()), zephyrCustomFieldBean, progressState);
                // The result is keyed by the Zephyr field id, so later value imports can find the
                // field bean that a Zephyr field became.
                importResult.addCustomField(customFieldRow.getId(), zephyrCustomFieldBean);
            }
        });

        return importResult;
    }

    @Nullable
    private CustomFieldBean importCustomField(Project project, CustomFieldRow customField, List<Field> jiraCustomFields,
                                              ProgressState progressState, FieldEntity entity) {
        // A null bean here means FieldTypeLookup did not recognise the Zephyr type name.
        CustomFieldBean zephyrCustomFieldBean = toCustomFieldBean(project, customField, entity);
        if (zephyrCustomFieldBean == null) {
            LOGGER.error("Field type not found for custom field: {}", customField.getName());
            progressState.addWarningStatistic(
                    i18n.getText("xray-zephyrimport.step-custom-field.warning", customField.getName()));
            return null;
        }

        // Gives one of three outcomes: an existing field to reuse, a name conflict that needs a
        // rename, or no match, which creates the field under its own name.
        FieldMatch fieldMatch = matchExistingField(zephyrCustomFieldBean, jiraCustomFields, entity);

        // if a field already exists, we just return it
        if (fieldMatch.getMatchedField().isPresent()) {
            return beanFactory.create(fieldMatch.getMatchedField().get());
        } else {
            if (fieldMatch.isRenameNeeded()) {
                //when a field with the same name exist but with different type, rename field
                while (jiraCustomFields.stream()
                        .filter(customFieldBean -> StringUtils.equals(FieldNameNormalizer.normalize(customFieldBean.getName()),
                                FieldNameNormalizer.normalize(zephyrCustomFieldBean.getName()))).findFirst()
                        .isPresent()) {
                    zephyrCustomFieldBean.setName(CustomFieldNames.CUSTOM_FIELD_PREFIX.getValue() + zephyrCustomFieldBean.getName());
                }
                // Prefixing can lengthen the name, so it is cut to at most 254 characters. A
                // 300-character result keeps its first 254.
                zephyrCustomFieldBean.setName(zephyrCustomFieldBean.getName().substring(0, Math.min(zephyrCustomFieldBean.getName().length(), 254)));
            }

            Optional<CustomFieldBean> createdCustomField = createCustomField(zephyrCustomFieldBean, progressState);
            // createCustomField has already logged and added a warning on failure, so a failed
            // creation records a warning there and another one here.
            if (!createdCustomField.isPresent()) {
                LOGGER.error("Failed to create custom field: {}", customField.getName());
                progressState.addWarningStatistic(
                        i18n.getText("xray-zephyrimport.step-custom-field.warning", customField.getName()));
                return null;
            }
            return createdCustomField.get();
        }
    }

    private FieldMatch matchExistingField(CustomFieldBean zephyrCustomFieldBean, List<Field> fields, FieldEntity entity) {
        // Only fields of the same entity count as matches, so a test step field never satisfies an
        // execution field of the same name.
        List<Field> sameEntityFields = fields.stream().filter(customField -> customField.getEntity().equals(entity)).collect(Collectors.toList());

        final String normalizedFieldName = FieldNameNormalizer.normalize(zephyrCustomFieldBean.getName());

        // Names are compared after FieldNameNormalizer on both sides, so two names that normalize
        // to the same string count as equal.
        boolean anyMatches = sameEntityFields.stream()
                .map(Field::getName)
                .map(FieldNameNormalizer::normalize)
                .anyMatch(name -> StringUtils.equals(name, normalizedFieldName));

        if (anyMatches) {
            // When several fields share the normalized name, the first one in list order that also
            // has the same type wins. If none has that type, the result is a conflict.
            for(Field field : sameEntityFields) {
                if(field.getType().equals(zephyrCustomFieldBean.getType()) &&
                        FieldNameNormalizer.normalize(field.getName()).equals(normalizedFieldName)) {
                    return FieldMatch.matched(field);
                }
            }

            return FieldMatch.conflicting();
        } else {
            return FieldMatch.unmatched();
        }
    }

    private Optional<CustomFieldBean> createCustomField(CustomFieldBean fieldToCreate,
                                                        ProgressState progressState) {
        // The result comes from fieldManager.createField. A failed result becomes an empty
        // Optional, and a successful one is unwrapped through mapToOptional.
        OperationResult<CustomFieldBean> result = fieldManager.createField(fieldToCreate);
        if (result.failed()) {
            LOGGER.error("Error creating custom field: {}", result.getMessage());
            progressState.addWarningStatistic(i18n.getText("xray-zephyrimport.step-custom-field.warning",
                    fieldToCreate.getName()));
            return Optional.empty();
        }

        return result.mapToOptional();
    }

    private void importFieldOptions(Long zephyrCustomFieldId, CustomFieldBean jiraCustomField,
                                    ProgressState progressState) {
        // Options are read from Zephyr with ActiveObjects in ascending ID order. That order
        // becomes the option sequence in toMappedOptions.
        List<String> options = queryOptionValues(zephyrCustomFieldId);
        createFieldOptions(options, jiraCustomField, progressState);
    }

    private List<CustomFieldRow> readCustomFieldRows(ResultSet rs) {
        final List<CustomFieldRow> list = new ArrayList<>();

        // Uses the project stored by fetchCustomFields. Every row gets the same manual test type
        // value, and without that type no rows are read at all.
        Optional<TestTypeBean> manualTestType = testTypeManager.getManualTestType(project);

        if (!manualTestType.isPresent()){
             LOGGER.error(i18n.getText("xray.zephyrimport.step.intro.failed-issue-creation-test-type"));
             throw new ZephyrImportException("Manual Test Type not found");
        }

        try {
            // On an SQLException the rows already read are dropped and an empty list is returned,
            // so the caller cannot tell a read failure from a field with no options.
            while (rs.next()) {
                list.add(new CustomFieldRow(rs.getInt("ID"), rs.getString("NAME"), rs.getString("CUSTOM_FIELD_TYPE"),
                        rs.getString("DESCRIPTION"), manualTestType.get().getType().getValue()));
            }
        } catch (SQLException e) {
            LOGGER.error("Error processing custom fields from ResultSet", e);
            return Collections.emptyList();
        }

        return list;
    }

    private List<CustomFieldOptionRow> readOptionRows(ResultSet rs) {
        final List<CustomFieldOptionRow> list = new ArrayList<>();
        try {
            while (rs.next()) {
                // Only the field id, option id and option value are read. The other selected
                // columns are not used here.
                list.add(new CustomFieldOptionRow(rs.getInt("CUSTOM_FIELD_ID"), rs.getInt("ID"), false,
                        rs.getString("OPTION_VALUE")));
            }
        } catch (SQLException e) {
            LOGGER.error("Error processing custom fields from ResultSet", e);
            return Collections.emptyList();
        }

        return list;
    }

    @Nullable
    private CustomFieldBean toCustomFieldBean(Project project, CustomFieldRow customField, FieldEntity entity) {
        // Zephyr type names that FieldTypeLookup does not know return null. importCustomField
        // turns that null into a warning for the row.
        Optional<CustomFieldType2> fromName = FieldTypeLookup.fromName(customField.getType());
        if (fromName.isPresent()) {
            CustomFieldType2 jiraType = fromName.get();
            // The new bean carries the entity and a single test type value taken from the row.
            return new CustomFieldBean("-1", customField.getName(), customField.getDescription(), null, project.getId(),
                    jiraType, null, 0L, true, entity, false,
                    Lists.newArrayList(customField.getTestTypeValue()), "");
        }
        return null;
    }

    @Override
    public List<CustomFieldOptionRow> loadOptionRows(long id) {
        final StringBuilder sql = new StringBuilder();
        // Returns every option of one Zephyr custom field. The query has no ORDER BY, so rows come
        // back in whatever order the database returns them.
        sql.append("SELECT OP.").append(daoContext.getColumnName("ID"))
                .append(", OP.").append(daoContext.getColumnName("CUSTOM_FIELD_ID"))
                .append(", OP.").append(daoContext.getColumnName("SEQUENCE"))
                .append(", OP.").append(daoContext.getColumnName("OPTION_VALUE"))
                .append(", OP.").append(daoContext.getColumnName("PARENT_OPTION_ID"))
                .append(" FROM ").append(daoContext.getTableName(ZephyrTable.CUSTOM_FIELD_OPTION.getTableName())).append(" OP ")
                .append(" WHERE ").append(daoContext.getColumnName("CUSTOM_FIELD_ID")).append(" = ").append(id);

        return daoContext.executeQuery(sql, this::readOptionRows, Collections.emptyList());
    }

    @Override
    public Object getFieldValue(CustomFieldBean customFieldBean, FieldValueSource source) {
        Object value;

        CustomFieldType2 type = customFieldBean.getType();

        // DATE and DATE_TIME fields both read the source's date value but format it differently.
        // Radio button and multi-select fields turn selected option ids into option texts. NUMBER
        // and MULTI_LINE_TEXT read their own columns. Every other type falls back to the string
        // value.
        if (type.equals(CustomFieldType2.DATE)) {
            value = formatDate(source.getDateValue());
        } else if (type.equals(CustomFieldType2.DATE_TIME)) {
            value = formatDateTime(source.getDateValue());
        } else if (type.equals(CustomFieldType2.RADIO_BUTTONS) || type.equals(CustomFieldType2.MULTI_SELECT_LIST)) {
            value = getMultiValues(source);
        } else if (type.equals(CustomFieldType2.NUMBER)) {
            value = source.getNumberValue();
        } else if (type.equals(CustomFieldType2.MULTI_LINE_TEXT)) {
            value = source.getLargeTextValue();
        } else {
            value = source.getStringValue();
        }

        return value;
    }

    private String formatDateTime(Date date) {
        // The time is formatted in UTC, as the literal 'Z' says.
        return DateUtil.convertTimestampIntoDateTimeISO(date.getTime());
    }

    private String formatDate(Date date) {
        // A new formatter is created on each call, because SimpleDateFormat instances are not
        // thread-safe. It uses the JVM's default time zone, so the same instant can give a
        // different day than formatDateTime.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    private List<String> getMultiValues(FieldValueSource source) {
        // The field's options are loaded from the database on every call. Only those whose option
        // id is among the selected ids are kept, and their texts are trimmed. For example, options
        // {1:" Red", 2:"Blue"} with selected {1} give ["Red"].
        List<CustomFieldOptionRow> rows = loadOptionRows(source.getCustomFieldId());
        Set<Integer> ids = source.getSelectedOptionIds();

        return rows.stream()
                .filter(row -> ids.contains(row.getOptionId()))
                .map(CustomFieldOptionRow::getOptionValue)
                .map(StringUtils::trim)
                .collect(Collectors.toList());
    }

    private List<String> queryOptionValues(Long customFieldId) {
        Query query = Query.select("OPTION_VALUE")
                .from(ZephyrTable.CUSTOM_FIELD_OPTION.getTableName())
                .where("CUSTOM_FIELD_ID = ?", customFieldId)
                .order("ID ASC");

        return Stream.of(activeObjects.find(ZephyrCustomFieldOptions.class, query))
                .map(ZephyrCustomFieldOptions::getOptionValue)
                .collect(Collectors.toList());
    }

    private void createFieldOptions(List<String> options, CustomFieldBean jiraCustomField, ProgressState progressState) {
        // Fields outside the OPTION category have no option list to fill, so they return without
        // calling the field manager.
        if (jiraCustomField.getType().getCategory() != CustomFieldCategory.OPTION) {
            return;
        }
        FieldOptionMappingBean fieldOptionMappingBean = new FieldOptionMappingBean(jiraCustomField, toMappedOptions(options));
        // A failed update adds only a warning. The field itself stays in the import result.
        OperationResult operationResult = fieldManager.updateFieldOptions(fieldOptionMappingBean);
        if (operationResult.failed()) {
            LOGGER.error("Error creating options for custom field: {}", jiraCustomField.getName());
            progressState.addWarningStatistic(i18n.getText(
                    "xray-zephyrimport.step-custom-field-options.warning", jiraCustomField.getName()));
        }
    }

    private List<MappedOptionBean> toMappedOptions(List<String> options) {
        // The list index becomes each option's sequence and every option is given the id -1. For
        // example, ["Low","High"] becomes (-1,"Low",0) and (-1,"High",1), each with an empty list
        // of child options.
        return IntStream.range(0, options.size())
                .mapToObj(i -> new MappedOptionBean(new FieldOptionBean(-1, options.get(i), i), Collections.emptyList()))
                .collect(Collectors.toList());
    }

    /**
     * Holds the outcome of matchExistingField. A matched field is never paired with the rename
     * flag, and neither is set when nothing shares the name.
     */
    private static class FieldMatch {
        private Field matchedField;
        private boolean renameNeeded;

        private FieldMatch(Field matchedField, boolean renameNeeded) {
            this.matchedField = matchedField;
            this.renameNeeded = renameNeeded;
        }

        private static FieldMatch unmatched() {
            return new FieldMatch(null, false);
        }

        private static FieldMatch matched(Field field) {
            return new FieldMatch(field, false);
        }

        private static FieldMatch conflicting() {
            return new FieldMatch(null, true);
        }

        private Optional<Field> getMatchedField() {
            return Optional.ofNullable(matchedField);
        }

        private boolean isRenameNeeded() {
            return renameNeeded;
        }
    }
}
