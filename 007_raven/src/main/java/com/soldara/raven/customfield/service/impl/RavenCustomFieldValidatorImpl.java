/*
 * Checks custom field values by bean class and content, returning an OperationResult that either
 * succeeds or carries the rejected text. Each public validate method first checks the bean's class
 * and fails with a fixed cast message on a mismatch. It then passes the bean to a private check:
 * user keys are looked up, numbers, booleans and dates are judged by utility classes, and chosen
 * options are compared with the options configured for the field. The empty string passes the
 * user, number and boolean checks.
 */
package com.soldara.raven.customfield.service.impl;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValidator;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.util.BooleanUtils;
import com.soldara.raven.util.DateUtil;
import com.soldara.raven.util.NumberUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the values introduced in the custom fields
 */
public class RavenCustomFieldValidatorImpl implements RavenCustomFieldValidator {

    /**
     * Provides the configured options of a field for checkOptions.
     */
    private final RavenFieldManager fieldManager;
    private static final String INVALID_CLASS_CAST_MESSAGE = "Invalid CustomFieldBean Class cast";

    /**
     * A marker value that checkUserKey always rejects; it is compared exactly, with its
     * surrounding spaces.
     */
    public static final String INVALID_EXTERNAL_USER_KEY = "   Xray_Raven_Invalid_External_User_Key   ";

    public RavenCustomFieldValidatorImpl(RavenFieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }

    /**
     * Optional.of throws NullPointerException for a null value, while a bean of any other class
     * fails with the cast message; the other Optional-based validators behave the same way.
     */
    @Override
    public OperationResult<String> validateUser(CustomFieldValueBean value) {
        return Optional.of(value)
                .filter(v -> v instanceof DataCustomFieldValueBean)
                .map(DataCustomFieldValueBean.class::cast)
                .map(this::checkUserKey)
                .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE));
    }

    @Override
    public OperationResult<String> validateText(CustomFieldValueBean value) {
        // Any text is accepted; only the bean class is checked. The built-in step fields (NATIVE) carry
        // their text as a wiki field, as the custom field factory builds them.
        return value instanceof DataCustomFieldValueBean || value instanceof NativeCustomFieldValueBean
                ? OperationResult.success("")
                : OperationResult.fail(INVALID_CLASS_CAST_MESSAGE);
    }

    @Override
    public OperationResult<String> validateNumber(CustomFieldValueBean value) {
        return Optional.of(value)
                .filter(v -> v instanceof DataCustomFieldValueBean)
                .map(DataCustomFieldValueBean.class::cast)
                .map(this::checkNumber)
                .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE));

    }

    /**
     * Order matters: the empty string passes before the blank check, which then catches keys made
     * only of whitespace. Only a found user gives a success that carries the key itself, while
     * every failure carries the offending key.
     */
    private OperationResult<String> checkUserKey(DataCustomFieldValueBean value) {
        String userKey = value.getValue();

        if (StringUtils.isEmpty(userKey)) {
            return OperationResult.success("");
        }

        if (StringUtils.equals(INVALID_EXTERNAL_USER_KEY, userKey)) {
            return OperationResult.fail(userKey);
        }

        if(StringUtils.isBlank(userKey)) {
            return OperationResult.fail(userKey);
        }

        return UserUtil.getUserByKey(userKey)
                .map(user -> OperationResult.success(userKey))
                .orElseGet(() -> OperationResult.fail(userKey));

    }

    /**
     * The literal text INVALID_VALUE is rejected before any parsing, the empty string passes, and
     * any other value must be a double according to NumberUtils.
     */
    private OperationResult<String> checkNumber(DataCustomFieldValueBean value) {
        String stringValue = value.getValue();
        boolean valid = !StringUtils.equals(stringValue, "INVALID_VALUE")
                && (NumberUtils.isDouble(stringValue) || isEmptyValue(stringValue));

        return valid ? OperationResult.success("") : OperationResult.fail(stringValue);

    }

    @Override
    public OperationResult<String> validateBoolean(CustomFieldValueBean value) {
        return Optional.of(value)
                .filter(v -> v instanceof DataCustomFieldValueBean)
                .map(DataCustomFieldValueBean.class::cast)
                .map(this::checkBoolean)
                .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE));
    }

    
    /**
     * Accepts what BooleanUtils recognises as a boolean, or the empty string; a failure carries
     * the value.
     */
    private OperationResult<String> checkBoolean(DataCustomFieldValueBean value) {
        String stringValue = value.getValue();

        return BooleanUtils.isBoolean(stringValue) || isEmptyValue(stringValue)
                ? OperationResult.success("")
                : OperationResult.fail(stringValue);
    }

    /**
     * Only the exact empty string counts; null and whitespace do not.
     */
    private boolean isEmptyValue(String stringValue) {
        return StringUtils.equals("", stringValue);
    }

    /**
     * A null list is not treated as empty, but an empty list is, because allMatch over no elements
     * is true.
     */
    private boolean allEmpty(List<String> value) {
        return value != null && value.stream().allMatch(s -> StringUtils.equals(s, ""));
    }
    
    @Override
    public OperationResult<String> validateOptions(CustomFieldValueBean value) {
        return Optional.of(value)
                .filter(v -> v instanceof OptionsValueBean)
                .map(OptionsValueBean.class::cast)
                .map(this::checkOptions)
                .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE));
    }
    

    /**
     * Reduces the field's configured options to their value strings, then checks the submitted
     * options against them inside flatMap.
     */
    private OperationResult<String> checkOptions(OptionsValueBean value) {
        return fieldManager.listFieldOptions(value.getCustomField())
                .map(this::extractValues)
                .flatMap(options -> checkOptionValues(value, options));
    }

    /**
     * Emptiness is judged on getValue while the comparison uses getOptions. Example: configured
     * Red and Blue, submitted red and Green. red matches ignoring case and Green does not, so the
     * result fails with [Green].
     */
    private OperationResult<String> checkOptionValues(OptionsValueBean value, List<String> options) {

        if (allEmpty(value.getValue())) {
            return OperationResult.success("");
        }

        List<String> disabledValues = value.getOptions().stream()
                .map(FieldOptionValueBean::getValue)
                .filter(valueOption -> !containsIgnoreCase(options, valueOption))
                .collect(Collectors.toList());

        return disabledValues.isEmpty()
                ? OperationResult.success("")
                : OperationResult.fail(disabledValues.toString());
    }

    private boolean containsIgnoreCase(List<String> options, String valueOption) {
        return options.stream().anyMatch(optionValue -> optionValue.equalsIgnoreCase(valueOption));
    }

    private List<String> extractValues(List<FieldOptionBean> fieldOptions) {
        return fieldOptions.stream().map(FieldOptionBean::getValue).collect(Collectors.toList());

    }
    
    @Override
    public OperationResult<String> validateDate(CustomFieldValueBean value) {
       return Optional.of(value)
                .filter(v -> v instanceof DataCustomFieldValueBean)
                .map(DataCustomFieldValueBean.class::cast)
                .map(this::checkDate)
                .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE)); 
    }
    
    
    /**
     * Uses the same bean check and the same checkDate as validateDate, so both give the same
     * result for any bean.
     */
    @Override
    public OperationResult<String> validateDateValue(CustomFieldValueBean value) {
        return Optional.of(value)
                 .filter(v -> v instanceof DataCustomFieldValueBean)
                 .map(DataCustomFieldValueBean.class::cast)
                 .map(this::checkDate)
                 .orElseGet(() -> OperationResult.fail(INVALID_CLASS_CAST_MESSAGE)); 
     }
    
    /**
     * Validity is whatever DateUtil.isValidDate accepts, and a failure carries the value
     * unchanged.
     */
    private OperationResult<String> checkDate(DataCustomFieldValueBean value) {
        String stringValue = value.getValue();

        return DateUtil.isValidDate(stringValue) ? OperationResult.success("")
                : OperationResult.fail(value.getValue());
    }
 

}
