// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

import java.util.Locale;

/**
 * Gives the date formats of a locale.
 */
public interface OutlookDateManager {
    OutlookDate getOutlookDate(Locale locale);
}
