/*
 * Resets the stored status of one requirement issue from a web request and then redirects to that
 * issue's browse page. doExecute runs the checks in validateIssueParam against the issue supplied
 * by the issue-select base class. Only when every check passes does it hand the issue id to the
 * status update service. A failed check skips the reset without any message, and the redirect is
 * still issued.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET is accepted alongside POST and DELETE; the XSRF check declared on doExecute applies to
 * whichever method is used.
 */
@SupportedMethods({
        RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE
})
public class ResetRequirementStatusAction extends AbstractIssueSelectAction {

    private static final Logger LOG = LoggerFactory.getLogger(ResetRequirementStatusAction.class);

    private final transient RequirementService requirementService;
    private final transient LicenseService licenseService;
    private final transient RequirementStatusUpdateService requirementStatusUpdateService;


    public ResetRequirementStatusAction(RequirementService requirementService,
                                        LicenseService licenseService,
                                        RequirementStatusUpdateService requirementStatusUpdateService) {
        this.licenseService = licenseService;
        this.requirementService = requirementService;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {

        if (validateIssueParam()) {
            LOG.info("Resetting Requirement Status...");
            // The update service takes a list of ids, so the single issue id is wrapped in a
            // one-element list; nothing is returned or checked, so the redirect follows whatever
            // the service did.
            requirementStatusUpdateService.resetStatuses(Collections.singletonList(getIssueObject().getId()));
            LOG.info("Requirement Status of issue '{}' restart successfully.", getIssueObject().getKey());
        }

        return getRedirect("/browse/" + getIssueObject().getKey());
    }

    /**
     * Validates all issue related params.
     * 
     * @return true if all params are valid, false otherwise.
     */
    private boolean validateIssueParam() {
        // Checks stop at the first failure. The null check must come first because the other two
        // dereference the issue, and the license lookup is reached only for requirement issues.
        if (getIssueObject() == null) {
            return false;
        }

        if (!this.requirementService.isRequirementIssue(getIssueObject())) {
            return false;
        }

        if (!this.licenseService.getLicenseInfo().isValid()) {
            return false;
        }

        return true;
    }
}
