/*
 * Select-list field holding a test's type, which keeps each change mirrored into the issue's test
 * version. Reads return an option only for Tests and Pre-Conditions. Normal updates store the
 * option, copy its id onto the current test version, resynchronise pre-conditions and send a
 * change notification, while createValue records the type on the next version id.
 * updatePersistedValue and updateWithoutEvents write only the stored option, the latter just when
 * it already matches the version's type. The view parameters add login state, the steps field id
 * and option lists for each test kind.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.TestTypeOptions;
import com.soldara.raven.util.UserUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTypeCustomField extends SelectCFType implements WithoutEventsUpdater, EventAwareUpdater {

    private static final Logger log = LoggerFactory.getLogger(TestTypeCustomField.class);
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueEmailService emailService;
    private final TestVersionManager versionManager;
    private final OptionsManager optionsManager;
    private final TestVersionService versionService;

    public TestTypeCustomField(CustomFieldValuePersister customFieldValuePersister, OptionsManager optionsManager,
            GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls, RavenIssueLinkManager issueLinkManager,
            RavenIssueTypeService issueTypeService, RavenIssueEmailService emailService,
            TestVersionManager versionManager, TestVersionService versionService) {
        super(customFieldValuePersister, optionsManager, genericConfigManager, jiraBaseUrls);
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.emailService = emailService;
        this.versionManager = versionManager;
        // Kept here to resolve raw option ids in updatePersistedValue.
        this.optionsManager = optionsManager;
        this.versionService = versionService;
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField customField, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = super.getVelocityParameters(issue, customField, fieldLayoutItem);
        parameters.put("isUserLoggedIn", UserUtil.getLoggedInUser() != null);
        // The Test Steps field's id goes to the view alongside this field.
        parameters.put("stepsFieldId", CustomFieldUtil.getCustomField(CustomFieldKey.TEST_STEPS).getId());

        // Test-specific entries are set only for Test issues; otherwise hasPrecondition is false,
        // and testIssueKey and deleteTestDefinition are absent.
        if (issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
        	parameters.put("testIssueKey", issue.getKey());
            parameters.put("hasPrecondition", !issueLinkManager.getOutwardDefaultVersionPreCondLinkIssues(issue).isEmpty());
            parameters.put("deleteTestDefinition", versionService.canDeleteTestDefinition(issue));
        } else {
        	parameters.put("hasPrecondition", false);
        }

        // Option lists are split by kind: Manual and Cucumber each get their own list, while
        // Generic, Other and None share one.
        parameters.put("manualOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, TestType.MANUAL));
        parameters.put("cucumberOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, TestType.CUCUMBER));
        parameters.put("genericOptions", TestTypeOptions.getOptionsAsJsonList(CustomFieldKey.TEST_TYPE, issue, TestType.GENERIC, TestType.OTHER, TestType.NONE));
        return parameters;
    }

    @Override
    public void updateValue(CustomField field, Issue issue, Option option) {
        // The previous value is read before the write so the notification can report both old and
        // new values; a null option gives a null value and a null id.
        String previousValue = Optional.ofNullable(getValueFromIssue(field, issue))
                .map(Option::getValue).orElse(null);
        String newValue = Optional.ofNullable(option)
                .map(Option::getValue).orElse(null);
        Long newValueId = Optional.ofNullable(option)
                .map(Option::getOptionId).orElse(null);

        super.updateValue(field, issue, option);
        
        // Only issues with a test version get the new option id recorded and their pre-conditions
        // resynchronised; clearing the field passes a null id.
        versionManager.findTestVersion(issue.getId())
            .ifPresent(testVersion -> {
                versionManager.updateTestType(issue, testVersion.getID(), newValueId);
                issueLinkManager.synchronizePreConditions(testVersion);
            });
        
        // Sent for every update, even when the issue has no test version.
        emailService.notifyFieldChange(field.getFieldName(), previousValue, newValue, issue);
    }

    @Override
    public void updatePersistedValue(CustomField field, Issue issue, Object value) {
        // A null value clears the stored option without touching the test version.
        if (value == null) {
            super.updateValue(field, issue, null);
        } else {
            // Non-null values must be Long option ids, and an id that findByOptionId maps to null
            // leaves the field unchanged. Unlike updateValue, no notification is sent and the
            // version's type is not updated.
            Optional.of(value).map(Long.class::cast)
                .map(optionsManager::findByOptionId)
                .ifPresent(option -> {
                    super.updateValue(field, issue, option);
                    versionManager.findTestVersion(issue.getId()).ifPresent(issueLinkManager::synchronizePreConditions);
                });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Option getValueFromIssue(CustomField field, Issue issue) {
        Option value = null;

        // Only Tests and Pre-Conditions (the Pre-Condition Type field) have a type; other issues read as none.
        if (issueTypeService.isTest(issue) || issueTypeService.isPreCondition(issue)) {
            value = super.getValueFromIssue(field, issue);
        }

        return value;
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull Option option) {
        super.createValue(field, issue, option);

        // The type is recorded under the id that getNextVersionId returns, while pre-conditions
        // are resynchronised against whatever test version findTestVersion finds.
        int newVersion = versionManager.getNextVersionId(issue.getId());

        versionManager.updateTestType(issue, newVersion, option.getOptionId());
        versionManager.findTestVersion(issue.getId())
            .ifPresent(issueLinkManager::synchronizePreConditions);
    }

    /**
     * Produces no change-log text for this field.
     */
    @Override
    public String getChangelogValue(CustomField field, Option option) {
        return null;
    }

    @Override
    public void updateWithoutEvents(CustomField field, Issue issue, Object newValue) {
        // newValue must be an Option or null; its id is compared as text, so option 10100 matches
        // a stored type "10100", while null matches only a null stored type.
        String optionId = Optional.ofNullable(newValue)
                .map(Option.class::cast)
                .map(Option::getOptionId)
                .map(String::valueOf)
                .orElse(null);

        Optional<TestVersion> testVersionOpt = versionManager.findTestVersion(issue.getId());
        // Only updates the Test Type when the IDs are the same.
        testVersionOpt.filter(testVersion -> Objects.equals(testVersion.getTestType(), optionId))
                .ifPresent(testVersion -> super.updateValue(field, issue, (Option) newValue));
    }
}
