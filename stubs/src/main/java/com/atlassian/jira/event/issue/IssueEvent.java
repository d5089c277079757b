// Stand-in for the Jira host API (com.atlassian.jira.event.issue).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.util.Map;
import java.util.Optional;

public class IssueEvent extends AbstractEvent
{
    public static final String CUSTOM_FIELDS_PARAM_NAME = "customFields";

    private final Issue issue;
    private final ApplicationUser user;
    private final Long eventTypeId;
    private final boolean sendMail;
    private GenericValue changeLog;
    private SpanningOperation spanningOperation;

    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId)
    {
        this(issue, params, user, eventTypeId, true);
    }

    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId, boolean sendMail)
    {
        super(params);
        this.issue = issue;
        this.user = user;
        this.eventTypeId = eventTypeId;
        this.sendMail = sendMail;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public ApplicationUser getUser()
    {
        return user;
    }

    public Long getEventTypeId()
    {
        return eventTypeId;
    }

    public boolean isSendMail()
    {
        return sendMail;
    }

    public GenericValue getChangeLog()
    {
        return changeLog;
    }

    public void setChangeLog(GenericValue changeLog)
    {
        this.changeLog = changeLog;
    }

    public Optional<SpanningOperation> getSpanningOperation()
    {
        return Optional.ofNullable(spanningOperation);
    }

    public void setSpanningOperation(SpanningOperation spanningOperation)
    {
        this.spanningOperation = spanningOperation;
    }
}
