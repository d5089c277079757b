// Stand-in for the Jira host: in-memory scheduler.
package com.atlassian.jira.startup;

import com.atlassian.scheduler.SchedulerService;

/**
 * The scheduler of a single node. The host interface declares no member the plug-in calls yet, so there is
 * nothing to schedule.
 */
public class InMemorySchedulerService implements SchedulerService {
}
