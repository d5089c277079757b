package com.soldara.raven.customfield.converter;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.util.PairOptional;

import java.util.List;

/**
 * Turns the values of the fields of a test step into one form (e.g. for a transport or an export).
 */
public interface FieldValueConverter {

    /**
     * The name and value of the field in this form; empty when the field has none in it.
     */
    PairOptional<String, Object> convert(CustomFieldValueBean field, FieldTypeHelper fieldTypeHelper);

    /**
     * The values of a parameter of a called test's dataset, in this form.
     */
    List<ParamValueRestBean> convertValues(List<ParamValueRestBean> values);
}
