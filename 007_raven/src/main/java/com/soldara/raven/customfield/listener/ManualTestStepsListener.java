/*
 * Keeps the manual test steps count field in step with step changes: the issues of each change
 * event are filtered to Test issues, and each of those gets its count recomputed. The bean
 * subscribes to the event publisher after Spring initialization and unsubscribes on destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.service.ManualTestStepsCountCustomFieldService;
import com.soldara.raven.event.ManualTestStepsChangeEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listens to Manual Test Steps events to then update its associated count custom field
 */
@RavenComponent
public class ManualTestStepsListener implements DisposableBean, InitializingBean {

	private final EventPublisher eventPublisher;
	private final ManualTestStepsCountCustomFieldService manualTestStepsCountService;
	private final RavenIssueTypeService issueTypeService;

	/**
	 * Constructor
	 * @param eventPublisher
	 * @param manualTestStepsCountService
	 * @param issueTypeService
	 */
	public ManualTestStepsListener(
			final EventPublisher eventPublisher,
			final ManualTestStepsCountCustomFieldService manualTestStepsCountService,
			final RavenIssueTypeService issueTypeService) {
		this.eventPublisher = eventPublisher;
		this.manualTestStepsCountService = manualTestStepsCountService;
		this.issueTypeService = issueTypeService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		this.eventPublisher.unregister(this);
	}

	@EventListener
	public void onManualTestStepsChanged(ManualTestStepsChangeEvent event) {
		if (!event.getIssues().isEmpty()) {
            for (final Issue issue : event.getIssues()) {
                // Issues of other types in the same event are skipped silently, so one event may
                // update fewer count fields than it names issues.
                if (issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
                    // Counts are updated one issue at a time, in the order the event returns them.
                    this.manualTestStepsCountService.updateTestStepsCount(issue);
				}
            }
		}
	}

}
