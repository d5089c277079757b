// Stand-in for the Jira host API (com.atlassian.jira.web.action.issue.bulkedit).
package com.atlassian.jira.web.action.issue.bulkedit;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.web.action.IssueActionSupport;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;

/**
 * Base of the web action that shows and runs the details step of a bulk operation on the bulk edit bean of the
 * user's session.
 */
public abstract class AbstractBulkOperationDetailsAction extends IssueActionSupport
{
    private static final String BULK_EDIT_START = "/secure/views/bulkedit/BulkEdit1!default.jspa?reset=true";

    private final SearchService searchService;
    private final BulkEditBeanSessionHelper bulkEditBeanSessionHelper;

    protected AbstractBulkOperationDetailsAction(SearchService searchService, BulkEditBeanSessionHelper bulkEditBeanSessionHelper)
    {
        this.searchService = searchService;
        this.bulkEditBeanSessionHelper = bulkEditBeanSessionHelper;
    }

    public BulkEditBean getBulkEditBean()
    {
        return bulkEditBeanSessionHelper.getFromSession();
    }

    /**
     * Sends the user back to the first step of the bulk change wizard.
     */
    protected String redirectToStart()
    {
        return getRedirect(BULK_EDIT_START);
    }

    public abstract String getOperationDetailsActionName();
}
