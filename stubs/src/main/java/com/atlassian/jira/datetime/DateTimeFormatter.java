// Stand-in for the Jira host API (com.atlassian.jira.datetime).
package com.atlassian.jira.datetime;

import java.util.Date;

/**
 * Formats and parses dates for a user in a style.
 */
public interface DateTimeFormatter
{
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);

    Date parse(String text);

    String getFormatHint();
}
