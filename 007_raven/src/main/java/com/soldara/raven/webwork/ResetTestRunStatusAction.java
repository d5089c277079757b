/*
 * Recomputes the test run status custom field of a single test issue on request, then redirects to
 * that issue's browse page. doExecute first runs validateIssueParam, which requires an existing
 * issue of the TEST type and a valid license. Only then is the custom field service asked to
 * recalculate, with the current time passed along. Requests that fail validation change nothing
 * and still get the redirect.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.RavenIssueTypeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({
        RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class ResetTestRunStatusAction extends AbstractIssueSelectAction {

    private static final Logger LOG = LoggerFactory.getLogger(ResetTestRunStatusAction.class);

    private final transient TestRunStatusCustomFieldService testRunStatusCustomFieldService;
    private final transient RavenIssueTypeService issueTypeService;
    private final transient LicenseService licenseService;


    public ResetTestRunStatusAction(TestRunStatusCustomFieldService testRunStatusCustomFieldService,
                                    RavenIssueTypeService issueTypeService,
                                    LicenseService licenseService) {
        this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
        this.issueTypeService = issueTypeService;
        this.licenseService = licenseService;
    }

    // Both log lines include the issue key, so the start and end of each recalculation can be
    // matched in the log.
    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        if (validateIssueParam()) {
            LOG.info("Resetting TestRunStatus CF for issue '{}'...", getIssueObject().getKey());
            // System.currentTimeMillis() is read at the moment of the request and handed to
            // recalculateStatus as its time argument; each call supplies a fresh value.
            this.testRunStatusCustomFieldService.recalculateStatus(getIssueObject(), System.currentTimeMillis());
            LOG.info("TestRunStatus CF of issue '{}' restart successfully.", getIssueObject().getKey());
        }

        return getRedirect("/browse/" + getIssueObject().getKey());
    }

    /**
     * Validates all issue related params.
     * 
     * @return true if all params are valid, false otherwise.
     */
    private boolean validateIssueParam() {
        // The null check must precede the type check, which dereferences the issue.
        if (getIssueObject() == null) {
            return false;
        }

        // Only the single TEST type passes here; other Raven types, such as the execution types
        // used by the defect reset action, are rejected.
        if (!this.issueTypeService.isIssueOfType(getIssueObject(), RavenIssueType.TEST)) {
            return false;
        }

        // The license is checked last, so it is only queried for test issues.
        if (!this.licenseService.getLicenseInfo().isValid()) {
            return false;
        }

        return true;
    }
}
