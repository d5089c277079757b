// Stand-in for the Jira host API (com.atlassian.jira.datetime).
package com.atlassian.jira.datetime;

public enum DateTimeStyle
{
    RELATIVE, DATE, DATE_PICKER, DATE_TIME_PICKER, COMPLETE
}
