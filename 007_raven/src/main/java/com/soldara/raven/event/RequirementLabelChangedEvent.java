/*
 * Issue change event named for requirement label changes, adding no state to its parent and marked
 * AsynchronousPreferred.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

@AsynchronousPreferred
@DoNotObfuscate
public class RequirementLabelChangedEvent extends IssueChangedEvent {

    public RequirementLabelChangedEvent(Issue issue) {
        super(issue);
    }
}
