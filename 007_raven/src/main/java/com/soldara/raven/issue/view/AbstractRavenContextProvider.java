/*
 * Builds the shared Velocity context for issue-view panels. getContextMap starts from Jira's
 * default Velocity parameters and adds whether the current user may edit the issue found under the
 * helper's "issue" parameter. It then adds either a license error or, for a valid evaluation
 * license, an informational notice carrying the expiry date. Subclasses call getContextMap first
 * and copy its map before adding their own keys, and use isCustomFieldPresent to test screen
 * placement.
 */
package com.soldara.raven.issue.view;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Map;

/**
 * Subclasses receive the four services through this constructor and read the permission service
 * directly, since it is protected.
 */
public abstract class AbstractRavenContextProvider extends AbstractJiraContextProvider {

    private final LicenseService licenseService;
    protected final PermissionService permissionService;
    private final I18nHelper i18n;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public AbstractRavenContextProvider(LicenseService licenseService, PermissionService permissionService,
                                        JiraAuthenticationContext jiraAuthenticationContext, final I18nHelper i18n) {
        this.licenseService = licenseService;
        this.permissionService = permissionService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.i18n = i18n;
    }

    public I18nHelper getI18n() {
        return i18n;
    }

    /**
     * At most one of "error" and "evaluation" is added: an invalid license yields only "error",
     * and a valid non-evaluation license yields neither.
     */
    @Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        MapBuilder mapBuilder = MapBuilder.newBuilder();
        mapBuilder.addAll(JiraVelocityUtils.getDefaultVelocityParams(jiraHelper.getContextParams(), jiraAuthenticationContext));

        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        boolean canEditIssue = permissionService.canEditIssue(issue);
        mapBuilder.add("can-edit-issue", canEditIssue);

        // The status is checked before the license object is fetched, so the evaluation notice
        // only appears when the license is valid.
        LicenseStatus status = licenseService.getLicenseStatus();
        if (!status.isValid()) {
            mapBuilder.add("error", new MessageBean(i18n.getText("raven-license.error.label"), status.getMessage()));
        } else {
            EvaluationLicense license = licenseService.getLicense();
            // A null license is treated like a full license and adds no notice.
            if (license != null && license.isEvaluation()) {
                mapBuilder.add("evaluation", new MessageBean(i18n.getText("raven-license.warning.evaluation.label"),
                        i18n.getText("raven-license.warning.evaluation.description",
                                license.getExpiryDate()), MessageBean.MessageSeverity.INFO));
            }
        }

        return mapBuilder.toMap();
    }

    /**
     * Resolves the issue's field screen scheme, takes the screen used for the edit operation and
     * asks CustomFieldUtil whether the field is on it, so a field placed only on view or create
     * screens counts as absent.
     */
    protected boolean isCustomFieldPresent(CustomField customField, Issue issue) {
        return CustomFieldUtil.isCustomFieldOnScreen(
                issue,
                customField,
                ComponentAccessor
                        .getIssueTypeScreenSchemeManager()
                        .getFieldScreenScheme(issue)
                        .getFieldScreen(
                                IssueOperations.EDIT_ISSUE_OPERATION
                        )
        );
    }

}
