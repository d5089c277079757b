/*
 * Ties a traceability customization feature flag to installing or removing user-customizable
 * properties. Spring calls afterPropertiesSet to register the listener with the event publisher
 * and destroy to unregister it, so the handlers fire only between those two calls.
 */
package com.soldara.raven.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.FeatureDisabledEvent;
import com.atlassian.jira.config.FeatureEnabledEvent;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.util.RavenUserCustomizableProperties;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@RavenComponent
public class DarkFeaturesListener implements DisposableBean, InitializingBean
{
	private final EventPublisher eventPublisher;

	public DarkFeaturesListener(EventPublisher eventPublisher)
	{
		this.eventPublisher = eventPublisher;
	}

	public void destroy() throws Exception
	{
		eventPublisher.unregister(this);
	}

	public void afterPropertiesSet() throws Exception
	{
		eventPublisher.register(this);
	}

	@EventListener
	public void onFeatureEnabled(final FeatureEnabledEvent event)
	{
		// Putting the constant first avoids a null feature; any other feature key is ignored.
		if("com.soldara.raven.reports.traceability.customize".equals(event.feature()))
		{
			RavenUserCustomizableProperties.installTraceabilityProperties();
		}
	}

	@EventListener
	public void onFeatureDisabled(final FeatureDisabledEvent event)
	{
		if("com.soldara.raven.reports.traceability.customize".equals(event.feature()))
		{
			// Runs when the same key is disabled, undoing the install done by the enable handler.
			RavenUserCustomizableProperties.uninstallTraceabilityProperties();
		}
	}
}
