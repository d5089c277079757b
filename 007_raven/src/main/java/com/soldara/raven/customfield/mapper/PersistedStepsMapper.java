package com.soldara.raven.customfield.mapper;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.customfield.converter.FieldValueConverter;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.util.PairOptional;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Step values for the HTML view of the steps: each field under its untranslated name with its
 * value as shown, HTML-escaped.
 */
public class PersistedStepsMapper implements FieldValueConverter {

    @Override
    public PairOptional<String, Object> convert(CustomFieldValueBean field, FieldTypeHelper fieldTypeHelper) {
        // parseValue gives the shown form of the value. When it is empty, the pair is empty and
        // the field has no value in this form.
        return field.getCustomField().getType().parseValue(fieldTypeHelper, field)
                .map(value -> PairOptional.<String, Object>of(field.getCustomField().getUntranslatedName(), value))
                .orElseGet(PairOptional::empty);
    }

    @Override
    public List<ParamValueRestBean> convertValues(List<ParamValueRestBean> values) {
        // Each parameter value is HTML-escaped and keeps its rank. New beans are built, so the
        // caller's beans are left unchanged.
        return values.stream()
                .map(value -> new ParamValueRestBean(StringEscapeUtils.escapeHtml4(value.getValue()), value.getRank()))
                .collect(Collectors.toList());
    }
}
