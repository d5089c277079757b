/*
 * Session attribute names; the temp-attachments key holds the session's attachment monitor.
 */
package com.soldara.raven.attachment;

public interface AttachmentSessionKeys {
    // session
    String TEMP_ATTACHMENTS_KEY = "jira.execution.temp.attachments";
    String ISSUE_TYPE_MAPPINGS_CACHE_KEY = "jira.cache.issue-type-mappings";
}
