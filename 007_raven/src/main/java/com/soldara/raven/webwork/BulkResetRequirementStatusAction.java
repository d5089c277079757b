/*
 * Configures AbstractBulkResetCFStatusAction for the custom field named "Requirement Status".
 * Through overrides, it hands the superclass the base action name, the i18n key of the operation
 * name and the field name. The constructor passes the injected search, bulk-operation, task and
 * i18n services on with a newly created BulkEditBeanSessionHelper.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;
import com.soldara.wrapper.AbstractBulkResetCFStatusAction;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class BulkResetRequirementStatusAction extends AbstractBulkResetCFStatusAction {

    // Unlike the test run variant's "TestRunStatus", this name contains a space;
    // getCustomFieldName returns it unchanged.
    private static final String CUSTOM_FIELD_NAME = "Requirement Status";

    private static final String BASE_ACTION_NAME = "BulkResetRequirementStatus";

    public BulkResetRequirementStatusAction(
            final SearchService searchService,
            final BulkOperationManager bulkOperationManager,
            final TaskManager taskManager,
            final I18nHelper i18nHelper
    ) {
        // A fresh BulkEditBeanSessionHelper is created here instead of being injected; the other
        // services pass through in the superclass constructor's order.
        super(searchService, bulkOperationManager, new BulkEditBeanSessionHelper(), taskManager, i18nHelper);
    }

    @Override
    public String getActionBaseName() {
        return BASE_ACTION_NAME;
    }

    @Override
    public String getOperationNameKey() {
        return "bulk.reset.requirementstatus.operation.name";
    }

    @Override
    public String getCustomFieldName() {
        return CUSTOM_FIELD_NAME;
    }
}
