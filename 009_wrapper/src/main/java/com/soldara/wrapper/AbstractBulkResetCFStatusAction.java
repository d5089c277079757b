package com.soldara.wrapper;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.task.ProvidesTaskProgress;
import com.atlassian.jira.task.TaskContext;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.task.TaskProgressSink;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.bulkedit.AbstractBulkOperationDetailsAction;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Details step of the bulk operations that reset a status custom field: it takes the bulk edit bean of the
 * session, checks that the progress-aware operation registered under {@link #getOperationNameKey()} can run on
 * the selected issues and that the custom field named {@link #getCustomFieldName()} exists, and on confirm runs
 * the operation for the selected issues as a task of the task manager, then shows the task's progress.
 */
public abstract class AbstractBulkResetCFStatusAction extends AbstractBulkOperationDetailsAction {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractBulkResetCFStatusAction.class);

    /**
     * The task id is appended to this path; the progress page reads it from there.
     */
    private static final String BULK_OPERATION_PROGRESS = "/secure/views/bulkedit/BulkOperationProgress.jspa?taskId=";

    private final BulkOperationManager bulkOperationManager;
    private final TaskManager taskManager;
    private final I18nHelper i18nHelper;

    public AbstractBulkResetCFStatusAction(final SearchService searchService,
                                           final BulkOperationManager bulkOperationManager,
                                           final BulkEditBeanSessionHelper bulkEditBeanSessionHelper,
                                           final TaskManager taskManager,
                                           final I18nHelper i18nHelper)
    {
        super(searchService, bulkEditBeanSessionHelper);
        this.bulkOperationManager = bulkOperationManager;
        this.taskManager = taskManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * The name the web actions of this operation start with (details, validation and perform steps).
     */
    public abstract String getActionBaseName();

    /**
     * The i18n key under which the progress-aware bulk operation is registered; it also names the operation.
     */
    public abstract String getOperationNameKey();

    /**
     * The exact name of the custom field the operation resets.
     */
    public abstract String getCustomFieldName();

    @Override
    public String getOperationDetailsActionName() {
        // Details URL: e.g. base "BulkReset" gives "BulkResetDetails.jspa".
        return getActionBaseName() + "Details.jspa";
    }

    /**
     * The custom field the operation resets, found by its name; null when no field has that name.
     */
    private CustomField findCustomField() {
        // Several fields may share the name. Only whether one exists matters here, so the first is
        // taken; null and empty both mean no field.
        final Collection<CustomField> customFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectsByName(getCustomFieldName());
        if (customFields == null || customFields.isEmpty()) {
            return null;
        }
        return customFields.iterator().next();
    }

    /**
     * Number of issues the operation will reset.
     */
    private int getNumberOfIssues() {
        final BulkEditBean bulkEditBean = getBulkEditBean();
        // Zero when there is no bean or no selection. Only the log uses it.
        return bulkEditBean == null || bulkEditBean.getSelectedIssues() == null ? 0 : bulkEditBean.getSelectedIssues().size();
    }

    /**
     * Shows the details step: the operation, the field and the issues it will reset.
     */
    @Override
    public String doDefault() throws Exception {
        final BulkEditBean bulkEditBean = getBulkEditBean();
        // Without a bean in the session there is nothing to show, so the user starts over instead
        // of hitting a null bean.
        if (bulkEditBean == null) {
            return redirectToStart();
        }
        // On failure the reason is already on the action as an error message.
        return checkOperation(bulkEditBean) == null ? ERROR : INPUT;
    }

    /**
     * Validates the details step; on success the user is shown the confirmation.
     */
    public String doDetailsValidation() throws Exception {
        final BulkEditBean bulkEditBean = getBulkEditBean();
        if (bulkEditBean == null) {
            return redirectToStart();
        }
        return checkOperation(bulkEditBean) == null ? ERROR : SUCCESS;
    }

    /**
     * Runs the operation on the selected issues as a task and sends the user to the task's progress.
     */
    public String doPerform() throws Exception {
        final BulkEditBean bulkEditBean = getBulkEditBean();
        if (bulkEditBean == null) {
            return redirectToStart();
        }
        // Every step is a separate request, so all checks run again before anything is submitted.
        final ProgressAwareBulkOperation bulkOperation = checkOperation(bulkEditBean);
        if (bulkOperation == null) {
            return ERROR;
        }

        // The translated operation name serves as both the task description and the progress text.
        final String taskDescription = i18nHelper.getText(getOperationNameKey());
        LOG.debug("Submitting bulk operation '{}' for {} issues.", getActionBaseName(), getNumberOfIssues());
        // The logged-in user is read now, at submission, and handed to the task, which does not
        // run in this request.
        final TaskDescriptor<Integer> taskDescriptor = taskManager.submitTask(
                new BulkResetTask(bulkOperation, bulkEditBean, getLoggedInUser(), taskDescription),
                taskDescription,
                new BulkResetTaskContext());
        // The URL comes from BulkResetTaskContext, which points at the progress page.
        return getRedirect(taskDescriptor.getProgressURL());
    }

    /**
     * The operation when it can run on the bean's issues; otherwise null, with the reason added as error message.
     */
    private ProgressAwareBulkOperation checkOperation(final BulkEditBean bulkEditBean) {
        // The checks run in a fixed order: registered operation, existing field, non-empty
        // selection, permission. The first failure adds exactly one message and stops.
        final ProgressAwareBulkOperation bulkOperation = bulkOperationManager.getProgressAwareOperation(getOperationNameKey());
        if (bulkOperation == null) {
            LOG.warn("Bulk operation '{}' is not registered.", getOperationNameKey());
            addErrorMessage(i18nHelper.getText("bulk.operation.not.found", getOperationNameKey()));
            return null;
        }
        if (findCustomField() == null) {
            LOG.warn("Custom field '{}' reset by bulk operation '{}' was not found.", getCustomFieldName(), getOperationNameKey());
            addErrorMessage(i18nHelper.getText("bulk.operation.customfield.not.found", getCustomFieldName()));
            return null;
        }
        if (bulkEditBean.getSelectedIssues() == null || bulkEditBean.getSelectedIssues().isEmpty()) {
            addErrorMessage(i18nHelper.getText("bulk.operation.no.issues.selected"));
            return null;
        }
        if (!bulkOperation.canPerform(bulkEditBean, getLoggedInUser())) {
            // The refusal text comes from the operation's own message key.
            addErrorMessage(i18nHelper.getText(bulkOperation.getCannotPerformMessageKey()));
            return null;
        }
        return bulkOperation;
    }

    /**
     * Progress page of the host's bulk operations; the bulk interceptors read the task id from it.
     */
    private static class BulkResetTaskContext implements TaskContext {

        /**
         * The task context is serializable and is kept with the task.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public String buildProgressURL(final Long taskId) {
            return BULK_OPERATION_PROGRESS + taskId;
        }
    }

    /**
     * Runs the operation for the selected issues and reports, per issue, the percentage done to the task's sink.
     * Its result is the number of issues done.
     */
    private static class BulkResetTask implements Callable<Integer>, ProvidesTaskProgress {

        private final ProgressAwareBulkOperation bulkOperation;
        private final BulkEditBean bulkEditBean;
        private final ApplicationUser user;
        private final String taskDescription;
        /**
         * Set by the task manager; it may still be null, so every use checks it first.
         */
        private TaskProgressSink taskProgressSink;

        BulkResetTask(final ProgressAwareBulkOperation bulkOperation, final BulkEditBean bulkEditBean,
                      final ApplicationUser user, final String taskDescription)
        {
            this.bulkOperation = bulkOperation;
            this.bulkEditBean = bulkEditBean;
            this.user = user;
            this.taskDescription = taskDescription;
        }

        @Override
        public void setTaskProgressSink(final TaskProgressSink taskProgressSink) {
            this.taskProgressSink = taskProgressSink;
        }

        @Override
        public Integer call() throws Exception {
            // The total is the operation's own count of units, which need not equal the number of
            // selected issues.
            final ProgressContext context = new ProgressContext(bulkOperation.getNumberOfTasks(bulkEditBean));
            try {
                bulkOperation.perform(bulkEditBean, user, context);
            } catch (Exception e) {
                // Logs how many units finished before the failure, then rethrows so the task ends
                // as failed.
                LOG.error("Bulk operation '{}' failed after {} issues.", taskDescription, context.completed, e);
                throw e;
            }
            // The count of units that reported completion.
            return context.completed;
        }

        /**
         * Counts the units done and hands the percentage on to the sink.
         */
        private class ProgressContext implements Context {

            private final int total;
            private int completed;

            ProgressContext(final int total) {
                this.total = total;
            }

            @Override
            public Task start(final Object input) {
                // "this" is the ProgressContext, so every unit shares one lock and completed is
                // only changed under it.
                return () -> {
                    synchronized (this) {
                        completed++;
                        if (taskProgressSink != null) {
                            // Example: 3 of 8 done gives 300 / 8 = 37 (integer division). A total
                            // of 0 or less shows 100, and the cap keeps extra units at 100. The
                            // long product keeps completed * 100 from overflowing int.
                            final long percentage = total <= 0 ? 100 : Math.min(100, completed * 100L / total);
                            taskProgressSink.makeProgress(percentage, taskDescription,
                                    completed + " / " + total + (input instanceof Issue ? " (" + ((Issue) input).getKey() + ")" : ""));
                        }
                    }
                };
            }
        }
    }
}
