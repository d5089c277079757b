/*
 * Builds the context for the panel that lists tests linked to a precondition. getContextMap copies
 * the shared license and permission map, then adds the precondition's key, its project id, the
 * edit permission, the Test Type custom field's numeric id and the numeric id of the Test issue
 * type. These let the panel find and filter Test issues within the same project.
 */
package com.soldara.raven.issue.view.precond;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Map;

public class PreConditionTestsContextProvider extends AbstractRavenContextProvider {
    private final RavenIssueTypeService issueTypeService;
    /**
     * Set from the same constructor argument that is handed to the superclass.
     */
    private final PermissionService permissionService;

    public PreConditionTestsContextProvider(LicenseService licenseService,
                                            JiraAuthenticationContext jiraAuthenticationContext,
                                            RavenIssueTypeService issueTypeService,
                                            PermissionService permissionService,
                                            final I18nHelper i18n) {
        super(licenseService, permissionService, jiraAuthenticationContext, i18n);
        this.issueTypeService = issueTypeService;
        this.permissionService = permissionService;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = super.getContextMap(applicationUser, jiraHelper);
        MapBuilder mapBuilder = MapBuilder.newBuilder();
        mapBuilder.addAll(contextMap);

        Issue currentIssue = (Issue) jiraHelper.getContextParams().get("issue");
        CustomField typeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        // The issue type id is held as a string and parsed here, so "10100" becomes 10100; a
        // non-numeric id makes Long.parseLong throw NumberFormatException.
        long testIssueTypeId = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TEST).getId());

        // Edit permission is checked against the precondition issue itself, not against the tests
        // it lists.
        mapBuilder.add("canEditPreConditionTest", permissionService.canEditIssue(currentIssue))
                .add("precondition-issue-key", currentIssue.getKey())
                .add("projectId", currentIssue.getProjectObject().getId())
                .add("testTypeCF", typeField.getIdAsLong())
                .add("issueTypeId", testIssueTypeId);

        return mapBuilder.toMap();
    }
}
