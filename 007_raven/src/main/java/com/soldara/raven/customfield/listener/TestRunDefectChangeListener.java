/*
 * When a defect is added to or removed from a test execution, resets the defects field of that
 * execution issue and triggers a requirement status update with the event's defect ids. The two
 * steps are independent: either, both or neither may run, depending on which values the event
 * carries. Subscription spans afterPropertiesSet to destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.TestExecDefectsCustomFieldService;
import com.soldara.raven.event.TestRunDefectChangedEvent;
import com.soldara.raven.service.RequirementStatusUpdateService;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 *  Listener for when a defect is added or removed from a test execution
 *
 *
 */
@RavenComponent
public class TestRunDefectChangeListener implements DisposableBean, InitializingBean  {

	private final EventPublisher eventPublisher;
	private final IssueManager issueManager;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
	private final TestExecDefectsCustomFieldService testExecDefectsService;
	
	
	public TestRunDefectChangeListener(EventPublisher eventPublisher, IssueManager issueManager,
			RequirementStatusUpdateService requirementStatusUpdateService,
			TestExecDefectsCustomFieldService testExecDefectsService) {
		this.eventPublisher = eventPublisher;
		this.issueManager = issueManager;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
		this.testExecDefectsService = testExecDefectsService;
	}

	
	@Override
	  public void afterPropertiesSet() throws Exception {
	    eventPublisher.register(this);
	  }

	  @Override
	  public void destroy() throws Exception {
	    eventPublisher.unregister(this);
	  }

	  @EventListener
	  public void onTestRunDefectChanged(final TestRunDefectChangedEvent event){
		  // A null event is ignored before any getter is called on it.
		  if(event == null){
			return;
		}

		// Without an execution id the defects field is left alone, but the defect id step below
		// still runs.
		if(event.getTestExecutionId() != null){
		  updateTestExecDefects(event);
		}

		// Skipped when the defect ids are null or empty.
		if(CollectionUtils.isNotEmpty(event.getDefectIds())){
		  // Trigger an update for requirements tests execution status
		  this.requirementStatusUpdateService.updateRequirementStatus(event.getDefectIds());
		}	  
	}

	private void updateTestExecDefects(final TestRunDefectChangedEvent event) {

		// An id that no longer resolves to an issue yields null, and then no reset happens.
		final MutableIssue testExecution = this.issueManager.getIssueObject(event.getTestExecutionId());
		if(testExecution != null){
			this.testExecDefectsService.resetDefects(testExecution);
		}
	}

}
