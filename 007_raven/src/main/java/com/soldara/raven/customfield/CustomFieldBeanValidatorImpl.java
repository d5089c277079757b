package com.soldara.raven.customfield;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValidator;

public class CustomFieldBeanValidatorImpl implements CustomFieldBeanValidator {

    private final RavenCustomFieldValidator customFieldValidator;

    public CustomFieldBeanValidatorImpl(RavenCustomFieldValidator customFieldValidator) {
        this.customFieldValidator = customFieldValidator;
    }

    @Override
    public Multimap<Object, CustomFieldValueBean> validate(Multimap<Object, CustomFieldValueBean> values) {
        // Keeps each key with all its failing values, in the order they were met.
        final Multimap<Object, CustomFieldValueBean> invalidValues = ArrayListMultimap.create();
        // Every entry is checked on its own, so one key can have both valid and invalid values. An
        // empty result means that all values passed.
        values.entries().stream()
                .filter(entry -> isInvalid(entry.getValue()))
                .forEach(entry -> invalidValues.put(entry.getKey(), entry.getValue()));
        return invalidValues;
    }

    private boolean isInvalid(CustomFieldValueBean value) {
        // A value without field or type cannot be checked and counts as invalid.
        return value == null || value.getCustomField() == null || value.getCustomField().getType() == null
                || value.getCustomField().getType().validate(value, customFieldValidator).failed();
    }
}
