package com.soldara.raven.service.impl;

import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.ValueCompareBean;
import com.soldara.raven.service.FieldTypeMatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FieldTypeMatcherImpl implements FieldTypeMatcher {

    @Override
    public boolean matchesValue(ValueCompareBean compare) {
        return StringUtils.equals(text(compare.getValue()), text(compare.getOther()));
    }

    @Override
    public boolean matchesToggle(ValueCompareBean compare) {
        // parseBoolean is true only for "true" in any case, so "", "yes" and "1" all read as false
        // and match one another.
        return Boolean.parseBoolean(text(compare.getValue())) == Boolean.parseBoolean(text(compare.getOther()));
    }

    @Override
    public boolean matchesOption(ValueCompareBean compare) {
        return selected(compare.getValue()).equals(selected(compare.getOther()));
    }

    @Override
    public boolean matchesNative(ValueCompareBean compare) {
        return StringUtils.equals(raw(compare.getValue()), raw(compare.getOther()));
    }

    /**
     * Null beans, empty fields and null values all become "", so a missing value matches an empty
     * one. Surrounding spaces are trimmed, so " a" matches "a".
     */
    private static String text(CustomFieldValueBean bean) {
        if (bean == null || bean.fieldValueIsEmpty() || bean.getValue() == null) {
            return "";
        }
        return bean.getValue().toString().trim();
    }

    /**
     * Compared as sets, so the order of selected options and any repeats do not matter. A bean
     * that holds no options counts as no selection.
     */
    private static Set<String> selected(CustomFieldValueBean bean) {
        if (!(bean instanceof OptionsValueBean) || bean.fieldValueIsEmpty()) {
            return Collections.emptySet();
        }
        return new HashSet<>(((OptionsValueBean) bean).getValue());
    }

    private static String raw(CustomFieldValueBean bean) {
        // A value that is not wiki text compares as "".
        if (bean == null || bean.fieldValueIsEmpty() || !(bean.getValue() instanceof WikiFieldBean)) {
            return "";
        }
        return StringUtils.trimToEmpty(((WikiFieldBean) bean.getValue()).getRaw());
    }
}
