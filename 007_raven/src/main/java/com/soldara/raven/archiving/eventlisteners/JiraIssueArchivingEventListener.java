package com.soldara.raven.archiving.eventlisteners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueArchivedEvent;
import com.atlassian.jira.event.issue.IssueRestoredEvent;
import com.soldara.raven.archiving.services.RavenEntityArchiver;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Archives or restores the test runs of a Jira issue when the issue itself is archived or restored.
 * Defined as a bean in JavaConfigurableSpringBeans, only on platforms that archive issues.
 */
public class JiraIssueArchivingEventListener implements InitializingBean, DisposableBean
{
    private static final Logger logger = LoggerFactory.getLogger(JiraIssueArchivingEventListener.class);

    private final RavenEntityArchiver ravenEntityArchiver;
    private final EventPublisher eventPublisher;

    public JiraIssueArchivingEventListener(RavenEntityArchiver ravenEntityArchiver, EventPublisher eventPublisher)
    {
        this.ravenEntityArchiver = ravenEntityArchiver;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Registered once the bean is set up and unregistered in destroy, so events stop reaching this
     * instance after the bean is gone.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }

    /**
     * Each event carries one issue, passed as a one-element set to the batch archiving call.
     */
    @EventListener
    public void onIssueArchived(IssueArchivedEvent event)
    {
        logger.debug("Issue {} archived, archiving its test runs", event.getIssue().getKey());
        ravenEntityArchiver.archiveTestRuns(event.getUser(), Collections.singleton(event.getIssue().getId()));
    }

    /**
     * Mirrors onIssueArchived with the same single-issue set.
     */
    @EventListener
    public void onIssueRestored(IssueRestoredEvent event)
    {
        logger.debug("Issue {} restored, restoring its test runs", event.getIssue().getKey());
        ravenEntityArchiver.restoreTestRuns(event.getUser(), Collections.singleton(event.getIssue().getId()));
    }
}
