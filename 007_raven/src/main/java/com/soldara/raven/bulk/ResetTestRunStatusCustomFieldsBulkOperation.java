/*
 * Jira bulk operation that recalculates the test run status custom field for each selected issue,
 * and is available only when every selected issue type equals the Test issue type. canPerform
 * gates it, and getNumberOfTasks gives the selected issue count for progress. perform recalculates
 * each issue in turn as its own progress task, with one shared timestamp. The other getters return
 * fixed keys for the operation's name, description and refusal message.
 */
package com.soldara.raven.bulk;

import com.atlassian.jira.bulkedit.operation.BulkOperationException;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ResetTestRunStatusCustomFieldsBulkOperation implements ProgressAwareBulkOperation {
	private static final Logger LOG = LoggerFactory.getLogger(ResetTestRunStatusCustomFieldsBulkOperation.class);
	
    public static final String OPERATION_NAME = "BulkResetTestRunStatusAction";
    public static final String NAME_KEY = "bulk.reset.testrunstatus.operation.name";
    private static final String DESCRIPTION_KEY = "bulk.reset.testrunstatus.operation.description";
	private static final String CANNOT_PERFORM_KEY = "bulk.reset.testrunstatus.operation.cannotperform";

	/**
	 * Used only to look up the Test issue type that canPerform compares against.
	 */
	private final RavenIssueTypeService testRunIssueTypeService;
    private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
	
	public ResetTestRunStatusCustomFieldsBulkOperation() {
		this.testRunIssueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
		this.testRunStatusCustomFieldService = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunStatusCustomFieldService.class);
	}

	@Override
	public String getOperationName() {
		return OPERATION_NAME;
	}

	@Override
	public String getCannotPerformMessageKey() {
		return CANNOT_PERFORM_KEY;
	}

	/**
	 * Checks whether the bulk operation is applicable
	 * A Test Run is only considered if the issue type is a test
	 * 
	 * @return true if the issue type for all issues is a test issue type
	 */
	@Override
	public boolean canPerform(BulkEditBean bulkEditBean, ApplicationUser user) {
		Collection<IssueType> issueTypes = bulkEditBean.getIssueTypeObjects();
		IssueType testIssueType = this.testRunIssueTypeService.getIssueType(RavenIssueType.TEST);
		
		// If the Test issue type cannot be resolved, the operation is refused outright.
		if(testIssueType == null) {
			return false;
		}
		
		// An empty set of issue types still passes, because allMatch is true for no elements.
		return issueTypes.stream().allMatch(issueType -> issueType.equals(testIssueType));
	}

	@Override
	public void perform(BulkEditBean bulkEditBean, ApplicationUser user, Context context) throws BulkOperationException {
		LOG.debug("Bulk resetting TestRunStatus CF values...");

		List<Issue> issues = bulkEditBean.getSelectedIssues();
		// Read once before the loop, so every issue in this run is recalculated with the same
		// timestamp. For example, three issues all get the value taken here rather than three
		// slightly different times.
		final long updateTimestamp = System.currentTimeMillis();
		for (Issue issue : issues) {	
			Context.Task task = context.start(issue);
			try {
				
				testRunStatusCustomFieldService.recalculateStatus(issue, updateTimestamp);
				
			}  catch (Exception e) {
				LOG.error("Error resetting TestRunStatus CF value for issue '{}'", issue.getKey(), e);
				// Rethrowing ends the loop at the first failing issue; earlier issues keep their
				// recalculated status and later ones are skipped.
				throw new BulkOperationException(e);
			} finally {
				// Completes the task even when recalculation throws, so progress still advances
				// for the failing issue.
				task.complete();
			}
		}
		
		LOG.debug("Bulk restart of TestRunStatus CF values finished.");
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
