package com.soldara.raven.customfield;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Multimap;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.rest.ProjectCustomFieldBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds the value beans of Raven custom fields (step and test run fields) from input values.
 */
@RavenComponent
public interface CustomFieldFactory {

    OperationResult<CustomFieldValueBean> buildOptionsValue(CustomFieldBean customField, Object obj);

    /** An option value from text holding the option names split by the separator. */
    OperationResult<CustomFieldValueBean> parseOptionsValue(CustomFieldBean customField, String separator, String value);

    /**
     * Returns an OperationResult, whereas parseDataValue returns the bean itself.
     */
    OperationResult<CustomFieldValueBean> createDataValue(CustomFieldBean customField, Object obj, String dateFormat, CustomFieldConstants constants);

    /** A data value from text; dates are read with the given format. */
    CustomFieldValueBean parseDataValue(CustomFieldBean customField, String value, String dateFormat, CustomFieldConstants constants);

    OperationResult<CustomFieldValueBean> buildNativeValue(CustomFieldBean customField, Object obj, IssueRenderContext renderContext);

    CustomFieldValueBean createNativeValue(CustomFieldBean customField, String value, IssueRenderContext renderContext);

    OperationResult<List<String>> getOptionValues(CustomFieldBean customField, Object obj);

    /**
     * Takes the list type that getOptionValues wraps in its result.
     */
    List<FieldOptionValueBean> toFieldOptionValues(CustomFieldBean customField, List<String> values);

    /**
     * The value comes before the field here, unlike in the other methods.
     */
    OperationResult<String> toStringValue(Object obj, CustomFieldBean customField);

    /** All values of the map, field by field. */
    List<CustomFieldValueBean> flattenValues(Multimap<Object, CustomFieldValueBean> customFieldAndValues);

    OperationResult<CustomFieldValueBean> createValue(CustomFieldBean customField, IssueRenderContext context, String dateFormat,
                                                      CustomFieldConstants customFieldConstants, Object value);

    /** The input values of test run fields keyed by field name. */
    OperationResult<Map<String, Object>> mapRunFieldsToNames(List<UpdateTestRunCustomFields<?>> customFieldInput, List<CustomFieldBean> customFields, Project project);

    /**
     * The result has the key and value types that CustomFieldBeanValidator.validate and
     * flattenValues take. Both date formats are passed on each call.
     */
    OperationResult<Multimap<Object, CustomFieldValueBean>> buildMultimap(Map<String, Object> customFieldValues, List<CustomFieldBean> fields,
                                                                        String dateFormat, String dateTimeFormat, CustomFieldConstants customFieldConstants);

    /**
     * The render context may be null.
     */
    OperationResult<Multimap<Object, CustomFieldValueBean>> buildMultimapWithContext(Map<String, Object> customFieldValues, List<CustomFieldBean> fields,
                                                                                   String dateFormat, String dateTimeFormat, CustomFieldConstants customFieldConstants,
                                                                                   @Nullable IssueRenderContext context);

    List<ProjectCustomFieldBean> toProjectFields(List<CustomFieldBean> customFields);
}
