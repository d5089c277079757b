/*
 * Reads status category details from a Jira Status while tolerating Jira versions whose Status has
 * no getStatusCategory. The resulting NoSuchMethodError is caught and logged at debug level, and
 * the method then falls back or returns "".
 */
package com.soldara.raven.util;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.status.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCategoryCompatibilityUtil {
    private static final Logger LOG = LoggerFactory.getLogger(StatusCategoryCompatibilityUtil.class);

    public static String getColorName(Status status) {
        // Stays "" when the category is null or the method does not exist.
        String value = "";
        try {
            value = status.getStatusCategory() == null ? "" : status.getStatusCategory().getColorName();
        } catch (NoSuchMethodError e) {
            LOG.debug("StatusCategory color name: In previous versions of JIRA (< 6.1), statusCategory does not exist.");
        }
        return value;
    }

    public static String getStatusCategoryKey(Status status) {
        // Try using the StatusCategory object if present (JIRA 6.1+)
        try {
            if (status.getStatusCategory() != null) {
                return status.getStatusCategory().getKey();
            }
        } catch (NoSuchMethodError e) {
            LOG.debug("StatusCategory key: In previous versions of JIRA (< 6.1), statusCategory does not exist.");
        }

        // Fallback for JIRA < 6.1
        Integer statusId = null;
        // Fallback: a numeric status id is mapped through IssueFieldConstants.getStatusFromId; a
        // non-numeric id is logged as an error and "" is returned.
        try {
            statusId = Integer.parseInt(status.getId());
        } catch (NumberFormatException e) {
            LOG.error("Status ID is not a number", e);
        }

        if (statusId != null) {
            return IssueFieldConstants.getStatusFromId(statusId);
        }

        return "";
    }
}
