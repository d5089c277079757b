/*
 * Stores a text-area value on issues and ties it to test versions. On create the text is saved and
 * then recorded as a definition under a version id resolved for the issue. On update the previous
 * text is captured, the new text stored, the definition saved only when the issue has a current
 * version, and a field-change notification sent with both values. Reads return the stored text
 * only for test issues.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class PathEditorCustomField extends TextAreaCFType implements EventAwareUpdater {

    private final RavenIssueEmailService emailService;
    private final RavenIssueTypeService issueTypeService;
    private final TestVersionManager testVersionManager;
    private final GenericDefinitionManager definitionManager;

    public PathEditorCustomField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager, TextFieldCharacterLengthValidator textFieldCharacterLengthValidator, JiraAuthenticationContext jiraAuthenticationContext, RavenIssueEmailService emailService, RavenIssueTypeService issueTypeService, TestVersionManager testVersionManager, GenericDefinitionManager definitionManager) {
        super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext);
        this.emailService = emailService;
        this.issueTypeService = issueTypeService;
        this.testVersionManager = testVersionManager;
        this.definitionManager = definitionManager;
    }

    @Override
    public void createValue(CustomField field, Issue issue, @NotNull String value) {
        super.createValue(field, issue, value);
        // resolveVersionId returns a plain int, so unlike updateValue there is no absent-version
        // case and a definition is saved on every create.
        final int versionId = testVersionManager.resolveVersionId(issue.getId());
        definitionManager.saveDefinition(issue, value, versionId);
    }

    @Override
    public void updateValue(final CustomField customField, final Issue issue, final String newValue) {
        // Read before super.updateValue overwrites it, and through the parent so the isTest gate
        // below does not apply; the notification gets the raw stored text as its old value.
        final String oldValue = super.getValueFromIssue(customField, issue);
        super.updateValue(customField, issue, newValue);
        // A null current version id skips the definition save, but the text is still stored and
        // the notification still sent.
        Optional.ofNullable(testVersionManager.getCurrentVersionId(issue.getId()))
                .ifPresent(versionId -> definitionManager.saveDefinition(issue, newValue, versionId));
        emailService.notifyFieldChange(customField.getFieldName(), oldValue, newValue, issue);
    }

    @Override
    public String getValueFromIssue(final CustomField customField, final Issue issue) {
        return issueTypeService.isTest(issue) ? super.getValueFromIssue(customField, issue) : null;
    }

    @Override
    public void updatePersistedValue(final CustomField customField, final Issue issue, final Object value) {
        super.updateValue(customField, issue, (String) value);
    }

    @Override
    public String getChangelogValue(final CustomField field, final String value) {
        return null;
    }


}
