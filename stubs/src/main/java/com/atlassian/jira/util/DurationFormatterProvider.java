// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

/**
 * Provides the duration formatter of time tracking.
 */
public interface DurationFormatterProvider {
}
