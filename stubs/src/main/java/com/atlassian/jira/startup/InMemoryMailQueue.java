// Stand-in for the Jira host: in-memory outgoing mail queue.
package com.atlassian.jira.startup;

import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the mail queued, in order; there is no mail server here, so items stay in the queue.
 */
public class InMemoryMailQueue implements MailQueue {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryMailQueue.class);

    private final ConcurrentLinkedQueue<MailQueueItem> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void addItem(MailQueueItem item) {
        queue.add(item);
        LOG.info("Mail queued: '{}' ({} in the queue)", item.getSubject(), queue.size());
    }

    /**
     * The items queued so far, oldest first.
     */
    public List<MailQueueItem> getQueue() {
        return new ArrayList<>(queue);
    }

    public int size() {
        return queue.size();
    }
}
