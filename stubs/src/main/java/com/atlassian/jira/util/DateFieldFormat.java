// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Date;

/**
 * Formats dates for date fields.
 */
public interface DateFieldFormat {
    String format(Date date);

    String formatDatePicker(Date date);
}
