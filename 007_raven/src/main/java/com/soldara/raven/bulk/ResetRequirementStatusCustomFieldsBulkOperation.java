/*
 * Jira bulk operation that recomputes the requirement status custom field values for the selected
 * issues, and is offered only when every selected issue is a requirement. canPerform gates it, and
 * getNumberOfTasks sizes the progress display from the selected issues. perform then updates the
 * issues one by one, reporting each as a progress task. The other getters return fixed keys for
 * the operation's name, description and refusal message.
 */
package com.soldara.raven.bulk;

import com.atlassian.jira.bulkedit.operation.BulkOperationException;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ResetRequirementStatusCustomFieldsBulkOperation implements ProgressAwareBulkOperation {
	private static final Logger LOG = LoggerFactory.getLogger(ResetRequirementStatusCustomFieldsBulkOperation.class);
	
    public static final String OPERATION_NAME = "BulkResetRequirementStatusAction";
    public static final String NAME_KEY = "bulk.reset.requirementstatus.operation.name";
    private static final String DESCRIPTION_KEY = "bulk.reset.requirementstatus.operation.description";
	private static final String CANNOT_PERFORM_KEY = "bulk.reset.requirementstatus.operation.cannotperform";

	private final RequirementService requirementService;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
	
	/**
	 * Takes no arguments and fetches both services from the OSGi component registry, so they must
	 * be available when the operation is constructed.
	 */
	public ResetRequirementStatusCustomFieldsBulkOperation() {
		this.requirementService = ComponentAccessor.getOSGiComponentInstanceOfType(RequirementService.class);
		this.requirementStatusUpdateService = ComponentAccessor.getOSGiComponentInstanceOfType(RequirementStatusUpdateService.class);
	}

	@Override
	public String getOperationName() {
		return OPERATION_NAME;
	}

	@Override
	public String getCannotPerformMessageKey() {
		return CANNOT_PERFORM_KEY;
	}

	@Override
	public boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser user) {
		// Every selected issue must be a requirement; an empty selection passes because
		// allMatch is true for no elements.
		return bulkEditBean.getSelectedIssues().stream().allMatch(requirementService::isRequirementIssue);
	}

	@Override
	public void perform(BulkEditBean bulkEditBean, ApplicationUser user, Context context) throws BulkOperationException {
		LOG.debug("Bulk resetting Requirement Status CF values...");

		// Issues come from the selected issues, the same list the task count uses, so progress
		// totals match the processed issues.
		List<Issue> issues = bulkEditBean.getSelectedIssues();
		for (Issue issue : issues) {	
			Context.Task task = context.start(issue);
			try {
				
				// Each issue is sent as its own one-element list, so a failure can be tied to the
				// single issue logged below.
				requirementStatusUpdateService.updateRequirementStatuses(Collections.singletonList(issue.getId()));
				
			}  catch (Exception e) {
				LOG.error("Error resetting Requirement Status CF value for issue '{}'", issue.getKey(), e);
				// The first failure ends the loop: issues already processed keep their new values
				// and the rest are not touched.
				throw new BulkOperationException(e);
			} finally {
				// Runs on both success and failure, so the failing issue still counts as a
				// finished task in the progress.
				task.complete();
			}
		}
		
		LOG.debug("Bulk restart of Requirement Status CF values finished.");
	}
	
	@Override
	public int getNumberOfTasks(BulkEditBean bulkEditBean) {
		return bulkEditBean.getSelectedIssues().size();
	}
	
	@Override
	public String getNameKey() {
		return NAME_KEY;
	}

	@Override
	public String getDescriptionKey() {
		return DESCRIPTION_KEY;
	}

}
