/*
 * When a Test issue's workflow status changes, looks up the requirements that are parents of that
 * test, reduces them to ids and asks the requirement status service to recompute them. Subscribes
 * to the event publisher in afterPropertiesSet and unsubscribes in destroy. Any failure in the
 * handler is logged rather than rethrown.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.TestIssueWorkflowStatusUpdatedEvent;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listener of test issue workflow status changes.
 *
 *
 */
@RavenComponent
public class TestIssueWorkflowStatusChangeListener implements DisposableBean, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(TestIssueWorkflowStatusChangeListener.class);


	private final EventPublisher eventPublisher;
	private final IssueLinkManager issueLinkManager;
	private final IssueTypeMappingManager issueTypeMappingManager;
	private final RavenConfigurationService configurationService;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final RequirementService requirementService;

	/**
	 * Constructor
	 * @param eventPublisher
	 * @param issueLinkManager
	 * @param issueTypeMappingManager
	 * @param configurationService
	 * @param requirementStatusUpdateService
	 * @param requirementService
	 */
	public TestIssueWorkflowStatusChangeListener(final EventPublisher eventPublisher,
												 final IssueLinkManager issueLinkManager,
												 final IssueTypeMappingManager issueTypeMappingManager,
												 final RavenConfigurationService configurationService,
												 final RequirementStatusUpdateService requirementStatusUpdateService,
												 final RequirementService requirementService) {
		this.eventPublisher = eventPublisher;
		this.issueLinkManager = issueLinkManager;
		this.issueTypeMappingManager = issueTypeMappingManager;
		this.configurationService = configurationService;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.requirementService = requirementService;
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
	public void onTestIssueWorkflowStatusUpdated(final TestIssueWorkflowStatusUpdatedEvent event) {
		// Catching Exception keeps a failed lookup or update from escaping the listener to
		// whatever published the event; the error is only logged.
		try {

            // Parent requirements are reduced to their ids in the order the service returns them;
            // no deduplication is done here.
            List<Long> impactedRequirements = requirementService
                    .getTestParentRequirements(event.getIssue())
                    .stream()
					.map(Issue::getId)
                    .collect(Collectors.toList());

			// An empty list is still passed on when the test has no parent requirements.
			this.requirementStatusUpdateService.updateRequirementStatus(impactedRequirements);

		} catch (Exception e) {
			logger.error("Error re-indexing project issues due to workflow status event", e);
		}
	}


}
