/*
 * Relays test execution/test plan link created and deleted events by republishing their link lists
 * as the matching async event types, which other listeners then handle. Registration with the
 * publisher runs from afterPropertiesSet until destroy.
 */
package com.soldara.raven.customfield.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.XrayTestExecTestPlanLinkCreatedEvent;
import com.soldara.raven.event.XrayTestExecTestPlanLinkCreatedEventAsync;
import com.soldara.raven.event.XrayTestExecTestPlanLinkDeletedEvent;
import com.soldara.raven.event.XrayTestExecTestPlanLinkDeletedEventAsync;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Listener for test plan/execution - test associations.
 *
 *
 */
@RavenComponent
public class TestExecTestPlanAssocListener implements DisposableBean, InitializingBean {

	private final EventPublisher eventPublisher;

	/**
	 * Constructor
	 * @param eventPublisher
	 */
	public TestExecTestPlanAssocListener(final EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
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
	 * Propagate the event
	 */
	@EventListener
	public void onTestExecTestPlanLinkCreated(XrayTestExecTestPlanLinkCreatedEvent event) {
		// Only the link list is handed to the new event's constructor; no other data of the
		// original event is passed along here.
		this.eventPublisher.publish(new XrayTestExecTestPlanLinkCreatedEventAsync(event.getLinks()));
	}

	/**
	 *  Propagate the event
	 */
	@EventListener
	public void onTestExecTestPlanLinkDeleted(XrayTestExecTestPlanLinkDeletedEvent event) {
		// Mirrors the creation relay: the deleted links are republished unchanged as the async
		// deleted event.
		this.eventPublisher.publish(new XrayTestExecTestPlanLinkDeletedEventAsync(event.getLinks()));
	}
}
