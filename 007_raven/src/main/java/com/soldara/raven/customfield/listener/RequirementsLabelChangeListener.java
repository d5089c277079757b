/*
 * Refreshes the status of a requirement whenever its labels change by passing the changed issue's
 * id to the requirement status service. The bean subscribes to the event publisher after Spring
 * initialization and unsubscribes on destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.RequirementLabelChangedEvent;
import com.soldara.raven.service.RequirementStatusUpdateService;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * <p>Listener to label additions and removals.</p>
 *
 *
 */
@RavenComponent
public class RequirementsLabelChangeListener implements DisposableBean, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(RequirementsLabelChangeListener.class);


	private final EventPublisher eventPublisher;
	private final RequirementStatusUpdateService requirementStatusUpdateService;

	/**
	 * Constructor
	 * @param eventPublisher
	 * @param requirementStatusUpdateService
	 */
	public RequirementsLabelChangeListener(final EventPublisher eventPublisher,
										   final RequirementStatusUpdateService requirementStatusUpdateService) {
		this.eventPublisher = eventPublisher;
		this.requirementStatusUpdateService = requirementStatusUpdateService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	/**
	 * Updates the status of the requirement whose labels changed.
	 * @param event
	 */
	@EventListener
	public void onRequirementLabelChanged(final RequirementLabelChangedEvent event) {
		try {
			// Any exception, including one raised by reading the issue from the event, is caught
			// and logged, so a failed update never escapes this handler to the code that published
			// the event.
			this.requirementStatusUpdateService.updateRequirementStatus(Collections.singletonList(event.getIssue().getId()));
		} catch (Exception e) {
			logger.error("Error re-indexing project issues due to version event", e);
		}
	}
}
