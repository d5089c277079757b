// Stand-in for the Atlassian mail API (com.atlassian.mail.queue).
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

/**
 * A queue item holding one email.
 */
public class SingleMailQueueItem implements MailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public String getSubject() {
        return email.getSubject();
    }
}
