/*
 * Configures AbstractBulkResetCFStatusAction for the custom field named "TestRunStatus". Through
 * overrides, it hands the superclass the base action name, the operation name's i18n key and the
 * field name. The constructor forwards the injected search, bulk-operation, task and i18n services
 * together with a newly created BulkEditBeanSessionHelper.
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
public class BulkResetTestRunStatusAction extends AbstractBulkResetCFStatusAction {

    // Written without a space, unlike the requirement variant's "Requirement Status";
    // getCustomFieldName returns it as is.
    private static final String CUSTOM_FIELD_NAME = "TestRunStatus";

    private static final String BASE_ACTION_NAME = "BulkResetTestRunStatus";

    public BulkResetTestRunStatusAction(
            final SearchService searchService,
            final BulkOperationManager bulkOperationManager,
            final TaskManager taskManager,
            final I18nHelper i18nHelper
    ) {
        // The session helper is built here rather than injected; the remaining services are passed
        // in the superclass constructor's order.
        super(searchService, bulkOperationManager, new BulkEditBeanSessionHelper(), taskManager, i18nHelper);
    }

    @Override
    public String getActionBaseName() {
        return BASE_ACTION_NAME;
    }

    @Override
    public String getOperationNameKey() {
        return "bulk.reset.testrunstatus.operation.name";
    }

    @Override
    public String getCustomFieldName() {
        return CUSTOM_FIELD_NAME;
    }
}
