package com.soldara.raven.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.action.IssueActionSupport;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bulk export step: narrows the session's bulk selection to Test Sets and Tests, then redirects to
 * the export details page.
 */
public class BulkExportFilterAction extends IssueActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(BulkExportFilterAction.class);

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;

    public BulkExportFilterAction(final RavenIssueLinkManager issueLinkManager, final RavenIssueTypeService issueTypeService) {
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Reads the bulk edit bean from the session through the static getFromSession() accessor,
     * falling back to the BulkEditBeanSessionHelper component when that accessor cannot be invoked.
     */
    BulkEditBean getBulkEditBean() {
        BulkEditBean bulkEditBean;
        try {
            // Reflection reaches a static getFromSession when present; any failure, including it
            // being missing or non-static, falls back to the injected helper.
            Method method = BulkEditBeanSessionHelper.class.getDeclaredMethod("getFromSession");
            bulkEditBean = (BulkEditBean) method.invoke(null);
        } catch(Exception e) {
            bulkEditBean = ComponentAccessor.getComponentOfType(BulkEditBeanSessionHelper.class).getFromSession();
        }
        return bulkEditBean;
    }

    @Override
    @RuntimeMethodFlag
    protected String doExecute() throws Exception {
        LOG.debug("Performing Xray bulk export filter operation...");
        final BulkEditBean bulkEditBean = this.getBulkEditBean();

        // A null bean means the bulk session has ended, so the user sees the timeout message.
        if (bulkEditBean == null) {
            addErrorMessage(getText("raven.bulk.operation.export.session.timeout.message"));
            return ERROR;
        }

        try {
            bulkEditBean.initSelectedIssues(getSelectedIssues());
            return getRedirect("/secure/views/bulkedit/BulkExportDetails.jspa");
        } catch (Exception e) {
            log.error("Error while performing bulk export filtering operation ", e);
            addErrorMessage(getText("raven.bulk.operation.export.perform.error"));
            return ERROR;
        }
    }

    /**
     * Returns the selected test sets followed by the selected tests, leaving out tests
     * that are already linked to one of the selected test sets.
     *
     * @return the issues to export, test sets first
     */
    private List<Issue> getSelectedIssues() {
        // Called after doExecute's null check, so the bean is assumed present here.
        final BulkEditBean bulkEditBean = this.getBulkEditBean();

        LOG.debug("Getting issues to export via XPorter fo JIRA!");
        List<Issue> selectedIssuesForBulkOp = bulkEditBean.getIssuesFromSearchRequest();

        //get selected issues from the UI
        List<Issue> selectedIssues = bulkEditBean.getSelectedIssues();

        //create the lists that will contain the issues to be exported
        List<Issue> testsetIssuesToExport = new ArrayList<Issue>();
        List<Issue> testIssuesToExport = new ArrayList<Issue>();
        List<Issue> childTestIssuesToRemove = new ArrayList<Issue>();

        // Iterates the search results, not the selection, so output keeps search order and
        // unselected issues are ignored.
        for (Issue issue : selectedIssuesForBulkOp) {
            //only issues selected in the UI are inspected
            if (selectedIssues.contains(issue)) {
                //add the test if it is not already in either list to export
                if (
                    this.issueTypeService.getIssueTypeDef(issue.getIssueType()) == RavenIssueType.TEST
                    && !compareIssueInList(issue, testIssuesToExport)
                    && !compareIssueInList(issue, testsetIssuesToExport)
                ) {
                    testIssuesToExport.add(issue);
                }
                //if the issue is a testset then, both the testsets and tests to export must be updated accordingly
                else if (this.issueTypeService.getIssueTypeDef(issue.getIssueType()) == RavenIssueType.TESTSET) {

                    // Test Sets are never deduplicated; the same set appearing twice is added
                    // twice.
                    testsetIssuesToExport.add(issue);

                    //get the child tests for the specific testset
                    List<Issue> childTests = this.issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);

                    //add these child tests to the list of tests to remove
                    if (childTests != null && childTests.size() > 0)
                        childTestIssuesToRemove.addAll(childTests);
                }
            }
        }

        //remove all of the children's tests that are already in the list of issues to export
        testIssuesToExport.removeAll(childTestIssuesToRemove);

        //add the tests to testsets (testsets need to be exported first in the list)
        testsetIssuesToExport.addAll(testIssuesToExport);

        return testsetIssuesToExport;
    }

    /**
     * Checks if an issue is in a list of issues
     *
     * @param issue the issue to be checked if is in the list
     * @param listIssue the list of issues
     * @return true if the issue is in the list of issues false otherwise
     */
    private boolean compareIssueInList(Issue issue, List<Issue> listIssue) {
        // The loop keeps scanning after a match; the result is the same, only slower.
        boolean isIssueInList = false;
        //if one of the parameters is empty then return false
        if (issue == null || listIssue == null || listIssue.size() == 0)
            return isIssueInList;
        //search in the whole list of issues
        for (Issue i : listIssue) {
            if (i.getKey().equalsIgnoreCase(issue.getKey())) {
                isIssueInList = true;

            }
        }
        return isIssueInList;
    }
}
