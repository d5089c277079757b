/*
 * Turns test-run changes into Jira issue-updated notifications, handling all five test-run events
 * the same way. For each event it gathers the issues the event touches: the test execution issues
 * of its runs, looked up by id, and the issues held by its run adapters. It merges them into one
 * set and publishes one ISSUE_UPDATED IssueEvent per issue through the publisher it listens on.
 * Registration and unregistration follow the Spring bean lifecycle.
 */
package com.soldara.raven.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.AbstractTestRunEvent;
import com.soldara.raven.event.TestRunCreatedEvent;
import com.soldara.raven.event.TestRunDeletedEvent;
import com.soldara.raven.event.TestRunRequirementStatusDeletedEvent;
import com.soldara.raven.event.TestRunRequirementStatusUpdatedEvent;
import com.soldara.raven.event.TestRunStatusUpdatedEvent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@RavenComponent
public class GenericTestRunListener implements DisposableBean, InitializingBean {

    private final EventPublisher eventPublisher;
    private final IssueManager issueManager;

    public GenericTestRunListener(EventPublisher eventPublisher, IssueManager issueManager) {
        this.eventPublisher = eventPublisher;
        this.issueManager = issueManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        this.eventPublisher.unregister(this);
    }

    @EventListener
    public void onTestRunCreated(TestRunCreatedEvent event) {
        publishIssueUpdates(event);
    }

    @EventListener
    public void onTestRunStatusUpdated(TestRunStatusUpdatedEvent event) {
        publishIssueUpdates(event);
    }

    @EventListener
    public void onTestRunDeleted(TestRunDeletedEvent event) {
        publishIssueUpdates(event);
    }

    @EventListener
    public void onTestRunRequirementStatusUpdated(TestRunRequirementStatusUpdatedEvent event) {
        publishIssueUpdates(event);
    }

    @EventListener
    public void onTestRunRequirementStatusDeleted(TestRunRequirementStatusDeletedEvent event) {
        publishIssueUpdates(event);
    }

    /**
     * Each IssueEvent carries an empty parameter map and names the test-run event's user as the
     * actor. It passes false for sendMail, so listeners get the update without a mail notification
     * being requested.
     */
    private void publishIssueUpdates(AbstractTestRunEvent event) {
        collectAffectedIssues(event).forEach(updated -> {
            IssueEvent updateEvent = new IssueEvent(updated, Collections.emptyMap(), event.getUser(), EventType.ISSUE_UPDATED_ID, false);
            eventPublisher.publish(updateEvent);
        });
    }

    private Collection<Issue> collectAffectedIssues(AbstractTestRunEvent event) {
        // Collecting the ids into a set fetches each shared test execution only once; for example,
        // runs on executions 10, 10 and 12 give the ids {10, 12}.
        Set<Long> testIssueIds = event.getTestRuns().stream().map(TestRun::getTestExecIssue).collect(Collectors.toSet());
        Collection<Issue> testIssues = issueManager.getIssueObjects(testIssueIds);

        Collection<Issue> adapterIssues = event.getTestRunAdapters().stream().map(TestRunAdapter::getIssue).collect(Collectors.toList());

        // Adapter issues may repeat each other or the fetched issues, and the set merges them only
        // as far as Issue.equals treats them as equal. Its iteration order, and so the publishing
        // order, is unspecified.
        Set<Issue> affectedIssues = new HashSet<>(testIssues.size() + adapterIssues.size());
        affectedIssues.addAll(testIssues);
        affectedIssues.addAll(adapterIssues);


        return affectedIssues;
    }
}
