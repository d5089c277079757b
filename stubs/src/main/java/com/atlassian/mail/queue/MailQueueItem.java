// Stand-in for the Atlassian mail API (com.atlassian.mail.queue).
package com.atlassian.mail.queue;

/**
 * A piece of mail waiting in the queue.
 */
public interface MailQueueItem {

    String getSubject();
}
