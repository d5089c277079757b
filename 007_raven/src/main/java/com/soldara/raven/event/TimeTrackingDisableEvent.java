/*
 * Marker event with no state beyond its base, so listeners react to its type alone; asynchronous
 * delivery is preferred.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.DoNotObfuscate;

@AsynchronousPreferred
@DoNotObfuscate
public class TimeTrackingDisableEvent extends AbstractEvent
{

}
