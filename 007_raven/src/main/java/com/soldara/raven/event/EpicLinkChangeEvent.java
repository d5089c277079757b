/*
 * Lists the ids of issues whose epic link changed. Both constructors build a new mutable
 * ArrayList, so the caller's list is never shared with the event.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class EpicLinkChangeEvent extends AbstractEvent {
    private final List<Long> issueIds;

    public EpicLinkChangeEvent(long issueId) {
        this.issueIds = Lists.newArrayList(issueId);
    }

    public EpicLinkChangeEvent(List<Long> ids) {
        this.issueIds = new ArrayList<>(ids);
    }

    public List<Long> getIssueIds() {
        return issueIds;
    }
}
