package com.soldara.raven.customfield.mapper;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.customfield.converter.FieldValueConverter;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.util.PairOptional;

import java.util.List;

/**
 * Step values for a transport: each field under its untranslated name with its plain value, in
 * the form the step field mapping reads back.
 */
public class SingleTransportMapper implements FieldValueConverter {

    @Override
    public PairOptional<String, Object> convert(CustomFieldValueBean field, FieldTypeHelper fieldTypeHelper) {
        // extractValue gives the plain value the step field mapping reads back. When it is empty,
        // the field has no value in this form.
        return field.getCustomField().getType().extractValue(fieldTypeHelper, field)
                .map(value -> PairOptional.<String, Object>of(field.getCustomField().getUntranslatedName(), value))
                .orElseGet(PairOptional::empty);
    }

    @Override
    public List<ParamValueRestBean> convertValues(List<ParamValueRestBean> values) {
        // The same list is returned with its raw values. Changes to the result show in the
        // caller's list.
        return values;
    }
}
