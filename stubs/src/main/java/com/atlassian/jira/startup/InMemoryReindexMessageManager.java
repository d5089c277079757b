// Stand-in for the Jira host: in-memory re-index message.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.user.ApplicationUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

/**
 * Keeps the latest message that a re-index is needed (who asked, for which task, when), as the host shows one
 * such message to the administrators; each message is logged.
 */
public class InMemoryReindexMessageManager implements ReindexMessageManager {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryReindexMessageManager.class);

    private String userKey;
    private String task;
    private Date time;

    @Override
    public synchronized void pushMessage(ApplicationUser user, String i18nTask) {
        userKey = user == null ? null : user.getKey();
        task = i18nTask;
        time = new Date();
        LOG.info("A re-index is needed after '{}' (by {})", i18nTask, userKey);
    }

    /** Answers the task of the latest message, or null when none is pending. */
    public synchronized String getMessageTask() {
        return task;
    }

    /** Answers when the latest message was pushed, or null when none is pending. */
    public synchronized Date getMessageTime() {
        return time == null ? null : new Date(time.getTime());
    }
}
