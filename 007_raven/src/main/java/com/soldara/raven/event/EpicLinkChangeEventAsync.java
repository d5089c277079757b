/*
 * Carries the same payload as the plain epic link change event, a mutable copy of the issue ids.
 * It is marked AsynchronousPreferred, so the event framework may deliver it off the publishing
 * thread.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

@AsynchronousPreferred
public class EpicLinkChangeEventAsync extends AbstractEvent {
    private final List<Long> issueIds;

    public EpicLinkChangeEventAsync(long issueId) {
        this.issueIds = Lists.newArrayList(issueId);
    }

    public EpicLinkChangeEventAsync(List<Long> ids) {
        this.issueIds = new ArrayList<>(ids);
    }

    public List<Long> getIssueIds() {
        return issueIds;
    }
}
