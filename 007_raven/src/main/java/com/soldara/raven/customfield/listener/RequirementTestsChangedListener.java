/*
 * Turns four kinds of events into requirement status updates through the same service. Requirement
 * test change events, both sync and async, carry the requirement issues or ids themselves. Link
 * created and deleted events are first checked by the requirement service to see whether they tie
 * a test to a requirement, and only then is the link's destination updated. Subscription to the
 * publisher runs from afterPropertiesSet until destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.IssueLinkCreatedEvent;
import com.soldara.raven.event.IssueLinkDeletedEvent;
import com.soldara.raven.event.RequirementTestsChangeEvent;
import com.soldara.raven.event.RequirementTestsChangeEventAsync;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listener for requirement tests changes that updates the status of the affected requirements.
 *
 *
 */
@RavenComponent
public class RequirementTestsChangedListener implements DisposableBean, InitializingBean {

	private final EventPublisher eventPublisher;
	private final RequirementStatusUpdateService requirementStatusUpdateService;
	private final RequirementService requirementService;

	/**
	 * Constructor
	 * @param eventPublisher
	 * @param requirementStatusUpdateService
	 * @param requirementService
	 */
	public RequirementTestsChangedListener(
			final EventPublisher eventPublisher,
			final RequirementStatusUpdateService requirementStatusUpdateService,
			final RequirementService requirementService) {
		this.eventPublisher = eventPublisher;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
		this.requirementService = requirementService;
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
	public void onRequirementTestsChanged(final RequirementTestsChangeEvent event) {
		reindexRequirements(event);
	}

	/**
	 * A Test or Test Set linked to a requirement (the link the issue links filter saw made) changes the
	 * requirement's tests.
	 */
	@EventListener
	public void onIssueLinkCreated(final IssueLinkCreatedEvent event) {
		// When the check passes, only the destination of the link is handed to the status update,
		// wrapped as a one-element set; the link's source is not updated.
		if (requirementService.isRequirementTestLink(event)) {
			this.requirementStatusUpdateService.updateRequirementStatus(Collections.singleton(event.getDestinationId()));
		}
	}

	@EventListener
	public void onIssueLinkDeleted(final IssueLinkDeletedEvent event) {
		// Deleted links go through their own check; a link that fails it changes nothing.
		if (requirementService.isRequirementTestLinkOfDeletedIssue(event)) {
			this.requirementStatusUpdateService.updateRequirementStatus(Collections.singleton(event.getDestinationId()));
		}
	}

    @EventListener
    public void onRequirementTestsChangedAsync(final RequirementTestsChangeEventAsync event) {
        reindexRequirementsAsync(event);
    }


    /**
     * Re-indexes requirements
     * @param event
     */
	private void reindexRequirementsAsync(final RequirementTestsChangeEventAsync event) {
		// Null or empty id sets are skipped, so the update service is not called when there is
		// nothing to update.
		if (CollectionUtils.isNotEmpty(event.getRequirementsIssues()) ) {

				final Set<Long> requirementIssues = event.getRequirementsIssues();
				this.requirementStatusUpdateService.updateRequirementStatus(requirementIssues);
		}
	}

	/**
	 * Re-indexes requirements
	 * @param event
	 */
	private void reindexRequirements(final RequirementTestsChangeEvent event) {
		// Only null is guarded here: an empty issue collection still reaches the update service as
		// an empty id set.
		if (event.getIssues() != null ) {

			// Issues are reduced to their ids, and two issues with the same id collapse into one
			// entry.
			final Set<Long> requirementIds = event.getIssues().stream().map(Issue::getId)
					.collect(Collectors.toSet());

			// Trigger a status update of the associated requirements
			this.requirementStatusUpdateService.updateRequirementStatus(requirementIds);
		}
	}
}
