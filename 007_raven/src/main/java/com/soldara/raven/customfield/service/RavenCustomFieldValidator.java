package com.soldara.raven.customfield.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.util.OperationResult;

/**
 * Checks values of Raven custom fields by type; a failed result carries the message.
 */
@RavenComponent
public interface RavenCustomFieldValidator {

    /**
     * Each method checks a value against one field type. A failed result carries the message to
     * show.
     */
    OperationResult<String> validateUser(CustomFieldValueBean value);

    OperationResult<String> validateText(CustomFieldValueBean value);

    OperationResult<String> validateNumber(CustomFieldValueBean value);

    OperationResult<String> validateBoolean(CustomFieldValueBean value);

    OperationResult<String> validateOptions(CustomFieldValueBean value);

    OperationResult<String> validateDate(CustomFieldValueBean value);

    OperationResult<String> validateDateValue(CustomFieldValueBean value);
}
