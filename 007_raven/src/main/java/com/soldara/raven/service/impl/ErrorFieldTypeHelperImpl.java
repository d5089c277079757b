/*
 * Turns validation failures from an import into localized error messages using the injected
 * I18nHelper. The single-error methods read the field name and invalid values straight from a
 * ValidationErrorBean. The bulk path first groups the offending row values by their custom field,
 * then builds one message per field. A field with more than five bad values shows only the first
 * five plus a localized count of the rest.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.ValidationErrorBean;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.service.ErrorFieldTypeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ErrorFieldTypeHelperImpl implements ErrorFieldTypeHelper {

    private final I18nHelper i18nHelper;

    public ErrorFieldTypeHelperImpl(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    /**
     * The message key comes from the field's type, and the field name and invalid values fill the
     * message arguments.
     */
    @Override
    public String getErrorMessage(ValidationErrorBean bean) {
        return i18nHelper.getText(bean.getCustomField().getType().getErrorKey(), bean.getCustomField().getName(),
                bean.getInvalidValues());
    }

    @Override
    public String getNanErrorMessage(ValidationErrorBean bean) {
        return i18nHelper.getText("xray.csvimport.step.fieldmappings.error.custom-field-is-nan",
                bean.getCustomField().getName(), bean.getInvalidValues());
    }

    @Override
    public String getInvalidLocaleErrorMessage(ValidationErrorBean bean) {
        return i18nHelper.getText(
                "xray.csvimport.step.fieldmappings.error.custom-field-number-is-invalid-locale",
                bean.getCustomField().getName(), bean.getInvalidValues());
    }

    /**
     * Builds the list of error messages grouped by field
     *
     * @param alteredRowsOfEachField
     *            mapping between the value of each row which has validation errors and its field
     * @param constants
     *            provides the error key used for number fields
     * @return the error messages for each field with limited array elements if necessary
     */
    @Override
    public List<String> getErrorMessages(Multimap<Object, CustomFieldValueBean> alteredRowsOfEachField,
            CustomFieldConstants constants) {
        // Grouping must finish before messages are built, so that each field yields exactly one
        // message.
        return buildFieldMessages(groupValuesByField(alteredRowsOfEachField), constants);
    }

    /**
     * Multimap keys are the offending row values and map values carry their field, so the grouping
     * inverts that pairing into field to list of value strings.
     */
    private Map<CustomFieldBean, List<String>> groupValuesByField(
            Multimap<Object, CustomFieldValueBean> alteredRowsOfEachField) {
        Map<CustomFieldBean, List<String>> valuesList = new HashMap<>();
        for (Entry<Object, CustomFieldValueBean> entry : alteredRowsOfEachField.entries()) {
            CustomFieldBean field = entry.getValue().getCustomField();
            // Each key is turned into text with toString, so non-string row values are shown in
            // their default text form.
            String value = entry.getKey().toString();

            // The empty list is created first so that computeIfPresent below always finds an entry
            // and appends to it.
            valuesList.putIfAbsent(field, Lists.newArrayList());
            valuesList.computeIfPresent(field, (k, v) -> addValueIfNotNull(v, value));
        }
        return valuesList;
    }

    /**
     * The value is only skipped when null; the same list instance is returned so computeIfPresent
     * keeps it mapped.
     */
    private List<String> addValueIfNotNull(List<String> list, String value) {
        if (list != null && value != null) {
            list.add(value);
        }
        return list;
    }


    /**
     * Builds the list of error messages for each field
     *
     * @param fieldMap
     *            the invalid values grouped by field
     * @param constants
     *            provides the error key used for number fields
     * @return one error message per field
     */
    private List<String> buildFieldMessages(Map<CustomFieldBean, List<String>> fieldMap,
            CustomFieldConstants constants) {
        // The result follows HashMap iteration order, not the order in which rows were seen.
        List<String> errorMessages = new ArrayList<>();
        for (Entry<CustomFieldBean, List<String>> entry : fieldMap.entrySet()) {
            CustomFieldBean field = entry.getKey();
            List<String> values = entry.getValue();
            // For example, eight values give the first five joined, plus the additional-errors
            // text with numExtra = 3.
            if (values.size() > 5) {
                errorMessages.add(buildFieldMessageWithAdditional(field, values, constants,
                        (values.size() - 5)));
            } else {
                errorMessages.add(buildFieldMessage(field, values, constants));
            }
        }
        return errorMessages;
    }

    private String buildFieldMessage(CustomFieldBean field, List<String> values,
            CustomFieldConstants constants) {
        // NUMBER fields take their key from the passed constants, while every other type uses the
        // key defined on its own type.
        String errorMessage = (field.getType() == CustomFieldType2.NUMBER ? constants.getNumberErrorKey()
                : field.getType().getErrorKey());
        return i18nHelper.getText(errorMessage, field.getName(), joinValues(values));
    }

    private String buildFieldMessageWithAdditional(CustomFieldBean field, List<String> values,
            CustomFieldConstants constants, int numExtra) {
        String errorMessage = (field.getType() == CustomFieldType2.NUMBER ? constants.getNumberErrorKey()
                : field.getType().getErrorKey());
        // The overflow note is appended to the joined first five values and passed as one message
        // argument, not as a separate argument.
        return i18nHelper.getText(errorMessage, field.getName(), joinFirstFiveValues(values) + i18nHelper
                .getText("xray.csvimport.step.fieldmappings.error.additional-errors ", numExtra));
    }

    private String joinValues(List<String> values) {
        // List.toString gives "[a, b]", and stripping the brackets leaves "a, b". Bracket
        // characters inside the values themselves are removed as well.
        return values.toString().replace("[", "").replace("]", "");
    }

    private String joinFirstFiveValues(List<String> values) {
        // subList(0, 5) throws when the list has fewer than five elements, so this is only reached
        // from the branch where size is above five.
        return values.subList(0, 5).toString().replace("[", "").replace("]", "");
    }

}
