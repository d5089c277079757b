package com.soldara.raven.archiving.eventlisteners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.project.ProjectArchivedEvent;
import com.atlassian.jira.event.project.ProjectRestoredEvent;
import com.soldara.raven.archiving.services.RavenEntityArchiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Archives or restores the test runs of a Jira project's issues when the project is archived or restored.
 * Defined as a bean in JavaConfigurableSpringBeans.
 */
public class JiraProjectArchivingEventListener implements InitializingBean, DisposableBean
{
    private static final Logger logger = LoggerFactory.getLogger(JiraProjectArchivingEventListener.class);

    private final RavenEntityArchiver ravenEntityArchiver;
    private final EventPublisher eventPublisher;

    public JiraProjectArchivingEventListener(RavenEntityArchiver ravenEntityArchiver, EventPublisher eventPublisher)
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
     * The whole project and the event's user are handed to the archiver, which works out the
     * affected runs.
     */
    @EventListener
    public void onProjectArchived(ProjectArchivedEvent event)
    {
        logger.debug("Project {} archived, archiving its test runs", event.getProject().getKey());
        ravenEntityArchiver.archiveProject(event.getUser(), event.getProject());
    }

    /**
     * Mirrors onProjectArchived for restores.
     */
    @EventListener
    public void onProjectRestored(ProjectRestoredEvent event)
    {
        logger.debug("Project {} restored, restoring its test runs", event.getProject().getKey());
        ravenEntityArchiver.restoreProject(event.getUser(), event.getProject());
    }
}
