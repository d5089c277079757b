/*
 * Resets the defect data held for a test execution issue and then redirects to that issue's browse
 * page. doExecute calls the custom field service only after validateIssueParam confirms three
 * things: the issue exists, its type is test execution or sub-task test execution, and the license
 * is valid. When any check fails, nothing is reset, but the redirect still happens.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.customfield.service.TestExecDefectsCustomFieldService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.RavenIssueTypeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({
        RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class ResetTestExecDefectCountAction extends AbstractIssueSelectAction {
    private static final Logger LOG = LoggerFactory.getLogger(ResetTestExecDefectCountAction.class);

    private final transient TestExecDefectsCustomFieldService testExecDefectsCustomFieldService;
    private final transient RavenIssueTypeService issueTypeService;
    private final transient LicenseService licenseService;


    public ResetTestExecDefectCountAction(TestExecDefectsCustomFieldService testExecDefectsCustomFieldService,
                                          RavenIssueTypeService issueTypeService,
                                          LicenseService licenseService) {
        this.testExecDefectsCustomFieldService = testExecDefectsCustomFieldService;
        this.issueTypeService = issueTypeService;
        this.licenseService = licenseService;
    }


    // There is no @Override here, unlike the neighbouring reset actions, but the matching
    // signature still replaces the base action's doExecute.
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        if (validateIssueParam()) {
            LOG.info("Resetting Test Execution Defects...");
            // The whole issue object is passed, not its id, so the service works on the issue as
            // loaded for this request.
            this.testExecDefectsCustomFieldService.resetDefects(getIssueObject());
            LOG.info("Test Execution Defects of issue '{}' restart successfully.",getIssueObject().getKey());
        }

        return getRedirect("/browse/" + getIssueObject().getKey());
    }

    private boolean validateIssueParam() {
        if (getIssueObject() == null) {
            return false;
        }

        // Either of the two execution types passes. A plain test or any other type turns the
        // action into a bare redirect.
        if(!this.issueTypeService.isIssueOfType(getIssueObject(), RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return false;
        }

        // The license is consulted last, only after the issue is known to be of a suitable type.
        if (!this.licenseService.getLicenseInfo().isValid()) {
            return false;
        }

        return true;
    }
}
