// Stand-in for the Jira host's duration formatter provider (com.atlassian.jira.util.DurationFormatterProvider).
package com.atlassian.jira.startup;

import com.atlassian.jira.util.DurationFormatterProvider;

/**
 * Provides the duration formatter of time tracking; the plug-in calls none of its members.
 */
public class InMemoryDurationFormatterProvider implements DurationFormatterProvider {
}
