// Stand-in for the Jira host API (com.atlassian.jira.datetime).
package com.atlassian.jira.datetime;

/**
 * Gives the host's date formatter.
 */
public interface DateTimeFormatterFactory
{
    DateTimeFormatter formatter();
}
