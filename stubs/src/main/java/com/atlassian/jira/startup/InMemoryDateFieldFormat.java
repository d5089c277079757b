// Stand-in for the Jira host: the date field format of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.util.DateFieldFormat;

import java.util.Date;

/**
 * Writes the dates of date fields for the logged-in user through the host's date formatter: in the DATE style, and
 * in the DATE_PICKER style for the date picker.
 */
public class InMemoryDateFieldFormat implements DateFieldFormat {

    private final DateTimeFormatter dateTimeFormatter;

    public InMemoryDateFieldFormat(DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    @Override
    public String format(Date date) {
        return dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE).format(date);
    }

    @Override
    public String formatDatePicker(Date date) {
        return dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER).format(date);
    }
}
