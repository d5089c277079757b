package com.soldara.raven.customfield;

import com.google.common.collect.Multimap;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;

/**
 * Checks custom field values against the rules of their field types.
 */
@RavenComponent
public interface CustomFieldBeanValidator {

    /**
     * The values that fail the check of their field's type, under the keys they had.
     */
    Multimap<Object, CustomFieldValueBean> validate(Multimap<Object, CustomFieldValueBean> values);
}
