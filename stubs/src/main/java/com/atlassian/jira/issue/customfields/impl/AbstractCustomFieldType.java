// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;
import java.util.HashMap;
import com.atlassian.jira.web.bean.BulkEditBean;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Base of custom field types: keeps the module descriptor the type was declared by.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {

    private CustomFieldTypeModuleDescriptor descriptor;

    public void init(CustomFieldTypeModuleDescriptor customFieldTypeModuleDescriptor) {
        this.descriptor = customFieldTypeModuleDescriptor;
    }

    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    public String getKey() {
        return descriptor == null ? null : descriptor.getCompleteKey();
    }

    public String getName() {
        return descriptor == null ? null : descriptor.getName();
    }

    public String getDescription() {
        return descriptor == null ? null : descriptor.getDescription();
    }

    protected I18nHelper getI18nBean() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    public String getChangelogString(CustomField field, T value) {
        return null;
    }

    public String availableForBulkEdit(BulkEditBean bulkEditBean) {
        return null;
    }

    public T getCloneValue(CustomField field, Issue issue, Optional<Boolean> cloneOption) {
        return getValueFromIssue(field, issue);
    }

    public boolean valuesEqual(T v1, T v2) {
        return Objects.equals(v1, v2);
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }
}
