package com.soldara.raven.customfield.service;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ExecStatusBarBean;

import javax.annotation.Nullable;

/**
 * Shared work of the status bar custom fields (test set and test plan status).
 */
@RavenComponent
public interface ExecStatusBarCFHelper {

    /**
     * Accepts null, as the annotation allows.
     */
    ExecStatusBarBean prepareBean(@Nullable ExecStatusBarBean bean);

    String toJson(ExecStatusBarBean bean);

    /**
     * A string that cannot be read as a bean is reported as a field validation error instead of
     * returning a value.
     */
    ExecStatusBarBean fromJson(String json) throws FieldValidationException;

    FieldJsonRepresentation toFieldJsonRepresentation(ExecStatusBarBean bean);

    JsonType buildJsonType(String key, CustomField field);

    /**
     * A text form of the bean's statuses.
     */
    String statusesToString(ExecStatusBarBean bean);
}
