// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.BulkEditBean;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The type of a custom field: how its values are read, stored, validated and shown.
 *
 * @param <T> the type of the field's value
 * @param <S> the type of one element of the value
 */
public interface CustomFieldType<T, S> {

    String getKey();

    String getName();

    String getDescription();

    void createValue(CustomField field, Issue issue, T value);

    void updateValue(CustomField field, Issue issue, T value);

    T getValueFromIssue(CustomField field, Issue issue);

    Set<Long> remove(CustomField field);

    void validateFromParams(CustomFieldParams params, ErrorCollection errorCollection, FieldConfig config);

    T getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException;

    Object getStringValueFromCustomFieldParams(CustomFieldParams params);

    T getDefaultValue(FieldConfig config);

    void setDefaultValue(FieldConfig config, T value);

    String getChangelogValue(CustomField field, T value);

    String getChangelogString(CustomField field, T value);

    String availableForBulkEdit(BulkEditBean bulkEditBean);

    T getCloneValue(CustomField field, Issue issue, Optional<Boolean> cloneOption);

    boolean valuesEqual(T v1, T v2);

    String getStringFromSingularObject(S singularObject);

    S getSingularObjectFromString(String string) throws FieldValidationException;

    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
