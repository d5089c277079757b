// Stand-in for the Atlassian mail API (com.atlassian.mail.queue).
package com.atlassian.mail.queue;

/**
 * The host's queue of outgoing mail.
 */
public interface MailQueue {

    void addItem(MailQueueItem item);
}
