package com.soldara.raven.service;

import com.google.common.collect.Multimap;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.ValidationErrorBean;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import java.util.List;

/**
 * Builds the error messages of custom field value validation.
 */
@RavenComponent
public interface ErrorFieldTypeHelper {
    String getErrorMessage(ValidationErrorBean bean);

    String getNanErrorMessage(ValidationErrorBean bean);

    String getInvalidLocaleErrorMessage(ValidationErrorBean bean);

    /**
     * Takes the altered rows grouped by field. The Multimap allows several rows under one field.
     */
    List<String> getErrorMessages(Multimap<Object, CustomFieldValueBean> alteredRowsOfEachField, CustomFieldConstants constants);
}
