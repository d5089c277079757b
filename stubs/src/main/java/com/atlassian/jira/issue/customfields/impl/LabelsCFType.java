// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.ProjectImportLabelFieldParser;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A labels field: the value is a set of labels, kept by the label manager.
 */
public class LabelsCFType extends AbstractCustomFieldType<Set<Label>, Label> {

    protected final JiraAuthenticationContext authenticationContext;
    protected final IssueManager issueManager;
    protected final GenericConfigManager genericConfigManager;
    protected final LabelUtil labelUtil;
    protected final LabelManager labelManager;
    protected final ProjectImportLabelFieldParser projectImportLabelFieldParser;
    protected final JiraBaseUrls jiraBaseUrls;

    public LabelsCFType(JiraAuthenticationContext authenticationContext, IssueManager issueManager,
            GenericConfigManager genericConfigManager, LabelUtil labelUtil, LabelManager labelManager,
            ProjectImportLabelFieldParser projectImportLabelFieldParser, JiraBaseUrls jiraBaseUrls) {
        this.authenticationContext = authenticationContext;
        this.issueManager = issueManager;
        this.genericConfigManager = genericConfigManager;
        this.labelUtil = labelUtil;
        this.labelManager = labelManager;
        this.projectImportLabelFieldParser = projectImportLabelFieldParser;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    public void createValue(CustomField field, Issue issue, Set<Label> value) {
        updateValue(field, issue, value);
    }

    public void updateValue(CustomField field, Issue issue, Set<Label> value) {
        Set<String> labels = new LinkedHashSet<>();
        if (value != null) {
            for (Label label : value) {
                labels.add(label.getLabel());
            }
        }
        labelManager.setLabels(authenticationContext.getLoggedInUser(), issue.getId(), field.getIdAsLong(), labels,
                false, false);
    }

    public Set<Label> getValueFromIssue(CustomField field, Issue issue) {
        if (issue == null || issue.getId() == null) {
            return null;
        }
        return labelManager.getLabels(issue.getId(), field.getIdAsLong());
    }

    /**
     * Removes nothing and gives an empty set in this stub, unlike Jira, which deletes the field's
     * labels through the label manager and gives the ids of the issues it touched.
     */
    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    /**
     * Only spaces are rejected here; Jira also rejects a label longer than 255 characters.
     */
    public void validateFromParams(CustomFieldParams params, ErrorCollection errorCollection, FieldConfig config) {
        for (Object value : params.getValuesForNullKey()) {
            if (String.valueOf(value).contains(" ")) {
                errorCollection.addError(config.getCustomField().getId(), "Labels cannot contain spaces");
            }
        }
    }

    public Set<Label> getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException {
        Collection<?> values = params == null ? null : params.getValuesForNullKey();
        if (values == null || values.isEmpty()) {
            return null;
        }
        Set<Label> labels = new LinkedHashSet<>();
        for (Object value : values) {
            labels.add(getSingularObjectFromString(String.valueOf(value)));
        }
        return labels;
    }

    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        return params == null ? null : params.getValuesForNullKey();
    }

    public Set<Label> getDefaultValue(FieldConfig config) {
        Object value = genericConfigManager.retrieve("DefaultValue", String.valueOf(config.getId()));
        if (!(value instanceof Collection)) {
            return null;
        }
        Set<Label> labels = new LinkedHashSet<>();
        for (Object label : (Collection<?>) value) {
            labels.add(getSingularObjectFromString(String.valueOf(label)));
        }
        return labels;
    }

    public void setDefaultValue(FieldConfig config, Set<Label> value) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        if (value != null) {
            for (Label label : value) {
                labels.add(label.getLabel());
            }
        }
        genericConfigManager.update("DefaultValue", String.valueOf(config.getId()), value == null ? null : labels);
    }

    public String getChangelogValue(CustomField field, Set<Label> value) {
        if (value == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Label label : value) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(label.getLabel());
        }
        return text.toString();
    }

    public String getStringFromSingularObject(Label singularObject) {
        return singularObject == null ? null : singularObject.getLabel();
    }

    public Label getSingularObjectFromString(String string) throws FieldValidationException {
        return new Label(null, null, string);
    }
}
