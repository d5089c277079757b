// Stand-in for the Jira host API (com.atlassian.jira.event.issue).
package com.atlassian.jira.event.issue;

/**
 * An operation that fires several issue events, such as a bulk change.
 */
public interface SpanningOperation
{
    String getType();

    String getId();
}
