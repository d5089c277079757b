/*
 * Supplies a numeric field that counts an issue's linked tests: for test sets and test plans it
 * counts links of the matching type through the count service, stores the count on the first read
 * and serves the stored value on later reads. Ordinary create and update calls are ignored, so the
 * stored number changes only through updatePersistedValue. For display it also passes an encoded
 * JQL query that lists the linked tests.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.JiraUrlCodec;
import com.soldara.raven.customfield.service.IssueLinkCountCustomFieldService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implements PersistedValueUpdater, whose updatePersistedValue is the only method here that writes
 * a value.
 */
public class IssueLinkCountCustomField extends NumberCFType implements PersistedValueUpdater<Double> {

    private final RavenIssueTypeService issueTypeService;
    private final IssueLinkCountCustomFieldService linkCountService;

    public IssueLinkCountCustomField(final CustomFieldValuePersister customFieldValuePersister,
                                     final DoubleConverter doubleConverter,
                                     final GenericConfigManager genericConfigManager,
                                     final RavenIssueTypeService issueTypeService,
                                     final IssueLinkCountCustomFieldService linkCountService) {
        super(customFieldValuePersister, doubleConverter, genericConfigManager);
        this.issueTypeService = issueTypeService;
        this.linkCountService = linkCountService;
    }

    /**
     * Left empty so a value given when the issue is created is not stored; the number comes from
     * counted links instead.
     */
    @Override
    public void createValue(final CustomField field, final Issue issue, @Nonnull final Double value) {
    }

    /**
     * Also empty, so edits to the field are discarded.
     */
    @Override
    public void updateValue(final CustomField field, final Issue issue, final Double value) {
    }

    @Override
    public void updatePersistedValue(final CustomField field, final Issue issue, final Double value) {
        // Calls the parent's updateValue directly, skipping the empty override above; calling
        // this.updateValue would store nothing.
        super.updateValue(field, issue, value);
    }

    @Override
    public Double getValueFromIssue(final CustomField field, final Issue issue) {
        // The parent reads the stored number; null means no count has been stored for this issue
        // yet.
        final var persistedValue = (Double) super.getValueFromIssue(field, issue);

        if(persistedValue == null) {
            final var linkType = resolveLinkType(issue);

            // Only test sets and test plans get a link type, so for any other issue a missing
            // value stays null and nothing is stored.
            if(linkType != null) {
                // If countLinks returns 3, the field stores 3.0 and returns it.
                final var value = Double.valueOf(linkCountService.countLinks(issue, linkType));

                // Stores the computed count and returns it, so the number shows up on this read.
                updatePersistedValue(field, issue, value);
                return value;
            }
        }

        // Once a value is stored it is returned as is and is not recounted here, even if the links
        // change later.
        return persistedValue;
    }

    private RavenIssueLinkType resolveLinkType(final Issue issue) {
        // Test set is checked before test plan, so an issue matching both gets the test-set link
        // type.
        if(issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET)) {
            return RavenIssueLinkType.TESTSET_TEST;
        } else if(issueTypeService.isIssueOfType(issue, RavenIssueType.TESTPLAN)) {
            return RavenIssueLinkType.TESTPLAN_TEST;
        }

        return null;
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        final var params = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // Adds a jql parameter only for test sets and test plans; other issues get the parent's
        // parameters unchanged.
        if(issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET)) {
            final var jql = "issue in testSetTests('" + issue.getKey() + "')";

            // The query is URL-encoded so its quotes, spaces and parentheses survive when used in
            // a link.
            params.put("jql", JiraUrlCodec.encode(jql));
        } else if(issueTypeService.isIssueOfType(issue, RavenIssueType.TESTPLAN)) {
            final var jql = "issue in testPlanTests('" + issue.getKey() + "')";

            params.put("jql", JiraUrlCodec.encode(jql));
        }

        return params;
    }

}
