/*
 * Builds the template context for the preconditions section of a test issue's view. getContextMap
 * copies the inherited entries and then takes one of two paths. If any of the four needed custom
 * fields is missing, it adds an "error" warning. Otherwise it adds the edit flag, the precondition
 * issue type id, the precondition type field id, the test's current type name and a JSON object
 * used to prefill the issue creation dialog. asJsonFormat builds that object, and
 * getTestTypeOption reads the test type value.
 */
package com.soldara.raven.issue.view.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.gson.Gson;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds only the issue type service beyond the services handed to the base class.
 */
public class TestPreConditionContextProvider extends AbstractRavenContextProvider {

    private final RavenIssueTypeService issueTypeService;

    public TestPreConditionContextProvider(LicenseService licenseService, PermissionService permissionService,
                                           JiraAuthenticationContext jiraAuthenticationContext,
                                           RavenIssueTypeService issueTypeService, I18nHelper i18n) {

        super(licenseService, permissionService, jiraAuthenticationContext, i18n);
        this.issueTypeService = issueTypeService;
    }


    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {

        final Map<String, Object> superMap = super.getContextMap(user, jiraHelper);
        MapBuilder mb = MapBuilder.newBuilder();
        mb.addAll(superMap);

        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        // Read before the field checks, but only placed in the map when all four fields exist.
        boolean isUserAllowedToEdit = this.permissionService.canEdit(issue);

        final CustomField testConditionCF = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS);
        final CustomField preCondTypeCF = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE);
        final CustomField testTypeCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        final CustomField preConditionTest = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TEST);

        if (testConditionCF == null || preCondTypeCF == null || testTypeCF == null || preConditionTest == null) {

            MessageBean msg = new MessageBean(
                    getI18n().getText("view-issue-section.error.custom-fields-missing.title"),
                    getI18n().getText("view-issue-section.error.custom-fields-missing.message"),
                    MessageBean.MessageSeverity.WARNING);

            mb.add("error", msg);

        } else {

            // Get ID of pre-condition issueType
            final Long preCondIssueTypeId = Long.parseLong(this.issueTypeService.getIssueType(RavenIssueType.PRECONDITION).getId());

            // The value is taken straight from the issue's test type field and is null when no
            // type is selected, which makes testIssueTypeValue null below.
            Option testTypeValue = this.getTestTypeOption(issue, testTypeCF);

            mb.add("canEditTestPrecondition", isUserAllowedToEdit)
                    .add("test-issue-key", issue.getKey())
                    .add("preCondIssueTypeId", preCondIssueTypeId)
                    .add("preCondTypeCF", preCondTypeCF.getIdAsLong())
                    .add("testIssueTypeValue", testTypeValue != null ? testTypeValue.getValue() : null)
                    .add("issueDialogPopulateObject", this.asJsonFormat((issue)))
                    .add("customFieldPreconditionTestId", preConditionTest.getId());

        }
        return mb.toMap();
    }

    /**
     * The fixedVersions entries are built as ready-made JSON text and then serialized again by
     * Gson, so each list element arrives as a JSON string that the reader must parse a second
     * time. For a version named 1.0 with id 10, the element is the text { "name":"1.0", "id": 10}.
     * escapeJson keeps a quote in a version name from ending the inner string early.
     */
    private String asJsonFormat(Issue issue) {
        final Gson gson = new Gson();
        MapBuilder mb = MapBuilder.newBuilder();
        mb.add("issueKey", issue.getKey())
                .add("fixedVersions", issue.getFixVersions().stream()
                        .map(v -> "{ \"name\":\"" + StringEscapeUtils.escapeJson(v.getName()) + "\", \"id\": " + v.getId() + "}")
                        .collect(Collectors.toList()));

        return gson.toJson(mb.toMap());
    }

    /**
     * The cast relies on the test type field holding a single Option value; any other value type
     * fails with a ClassCastException.
     */
    private Option getTestTypeOption(final Issue issue, final CustomField testTypeCustomField) {
        return (Option) issue.getCustomFieldValue(testTypeCustomField);
    }
}
