/*
 * Supplies a numeric field holding the number of steps in a manual test. Only issues of the test
 * type whose test kind is manual get a value; all others read as null. The first read counts steps
 * through the service and stores the result, later reads return the stored number, and the create,
 * update and changelog hooks do nothing.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.customfield.service.ManualTestStepsCountCustomFieldService;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueTypeService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ManualTestStepsCountCustomField extends NumberCFType implements PersistedValueUpdater<Double> {

    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider valueProvider;
    private final ManualTestStepsCountCustomFieldService stepsCountService;

    public ManualTestStepsCountCustomField(final CustomFieldValuePersister customFieldValuePersister,
                                           final DoubleConverter doubleConverter,
                                           final GenericConfigManager genericConfigManager,
                                           final RavenIssueTypeService issueTypeService,
                                           final RavenCustomFieldValueProvider valueProvider,
                                           final ManualTestStepsCountCustomFieldService stepsCountService) {
        super(customFieldValuePersister, doubleConverter, genericConfigManager);
        this.issueTypeService = issueTypeService;
        this.valueProvider = valueProvider;
        this.stepsCountService = stepsCountService;
    }

    /**
     * Empty, so a value given at creation is dropped.
     */
    @Override
    public void createValue(final CustomField field, final Issue issue, @Nonnull final Double value) {
    }

    /**
     * Empty, so field edits are ignored and the stored count changes only through
     * updatePersistedValue.
     */
    @Override
    public void updateValue(final CustomField field, final Issue issue, final Double value) {
    }

    @Override
    public void updatePersistedValue(final CustomField field, final Issue issue, final Double value) {
        // Goes to the parent's updateValue because the override above stores nothing.
        super.updateValue(field, issue, value);
    }

    /**
     * Type and kind are checked before any stored value is read, so a stored count is hidden once
     * an issue is no longer a manual test.
     */
    @Override
    public Double getValueFromIssue(final CustomField field, final Issue issue) {
        // if not test issue
        if(issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST) {
            return null;
        }

        // if not manual test
        if(valueProvider.getTestKind(issue) != TestType.MANUAL) {
            return null;
        }

        // Null here means no count has been stored yet.
        final var persistedValue = (Double) super.getValueFromIssue(field, issue);

        if(persistedValue == null) {
            // If countTestSteps returns 4, 4.0 is stored and returned; later reads get the stored
            // 4.0 without recounting.
            final var value = Double.valueOf(stepsCountService.countTestSteps(issue));

            // Stores the count for later reads.
            updatePersistedValue(field, issue, value);
            return value;
        }

        return persistedValue;
    }

    @Nullable
    @Override
    public String getChangelogValue(final CustomField field, final Double value) {
        // Returning null keeps changes to this field out of the issue's change history.
        return null;
    }

}
