/*
 * After a bulk-edit task finishes, reindexes the selected issues when that bulk edit changed the
 * test type custom field. The task id comes from the request parameter and is checked with the
 * task manager, and the bulk-edit state comes from the existing session. Whatever happens,
 * including early returns and errors, the request is passed on down the filter chain in the
 * finally block.
 */
package com.soldara.raven.servlet.filter;

import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.util.BulkEditUtil;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class BulkChangeTestTypeInterceptor extends AbstractServletFilter {

    private static final Logger LOG = LoggerFactory.getLogger(BulkChangeTestTypeInterceptor.class);

    private final TaskManager taskManager;
    private final IssueIndexService issueIndexService;

    public BulkChangeTestTypeInterceptor(TaskManager taskManager, IssueIndexService issueIndexService) {
        this.taskManager = taskManager;
        this.issueIndexService = issueIndexService;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            // getSession(false) does not create a session, so requests with none are skipped.
            HttpSession session = request.getSession(false);
            String taskIdRequest = request.getParameter("taskId");

            // Returning here still runs the finally block, so skipped requests continue down the
            // chain.
            if(session == null || taskIdRequest == null || !isBulkOperationFinished(Long.parseLong(taskIdRequest))) {
                return;
            }

            // requireNonNull turns a missing session bean into a NullPointerException, which the
            // catch passes to handleThrowable.
            BulkEditBean bulkEditBean = Objects.requireNonNull(BulkEditUtil.getBulkEditBean(session, BulkEditBean.class));

            // if it's bulk operation and the user is changing the test type in any way, then we need to re-index the issues in bulk
            if(BulkEditUtil.isBulkEditOperation(bulkEditBean) && BulkEditUtil.isBulkEditingCustomField(bulkEditBean, CustomFieldKey.TEST_TYPE)) {
                LOG.info("Reindexing the test type bulk edit issues.");

                issueIndexService.reindexIssues(bulkEditBean.getSelectedIssues());
            }
        } catch (Throwable t) {
            // Any throwable lands here, including NumberFormatException from a non-numeric taskId,
            // and the chain still proceeds.
            handleThrowable(t);
        } finally {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * An unknown task id counts as not finished, so no reindex happens.
     */
    private boolean isBulkOperationFinished(long taskId) {
        TaskDescriptor taskDescriptor = taskManager.getTask(taskId);

        if(taskDescriptor == null) {
            return false;
        }

        return taskDescriptor.isFinished();
    }
}
