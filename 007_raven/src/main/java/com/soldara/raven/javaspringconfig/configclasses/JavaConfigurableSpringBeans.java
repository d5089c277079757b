package com.soldara.raven.javaspringconfig.configclasses;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.soldara.raven.archiving.eventlisteners.JiraIssueArchivingEventListener;
import com.soldara.raven.archiving.eventlisteners.JiraProjectArchivingEventListener;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.javaspringconfig.conditions.JiraIssueArchivePlatformVersion;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
// configuration class which contains the archiving event listener definitions, some only registered on certain conditions
public class JavaConfigurableSpringBeans
{
    @Bean
    // bean required by the archiving listeners
    public EventPublisher eventPublisher()
    {
        return OsgiServices.importOsgiService(EventPublisher.class);
    }


    @Bean
    @Conditional(JiraIssueArchivePlatformVersion.class)
    /*
       prevent spring from registering listener for JIRA Issue Archiving
       when platform does not support its functionality
     */
    public JiraIssueArchivingEventListener jiraIssueArchivingEventListener()
    {
        // The archiver is looked up from OSGi at bean creation time, not injected, so it must
        // already be available then.
        RavenEntityArchiver ravenEntityArchiver = ComponentAccessor.getOSGiComponentInstanceOfType(RavenEntityArchiver.class);
        // In a @Configuration class this call returns the same EventPublisher bean rather than
        // importing the service again.
        return new JiraIssueArchivingEventListener(ravenEntityArchiver, eventPublisher());
    }

    /**
     * Unlike the issue listener, this one is registered unconditionally, on every platform
     * version.
     */
    @Bean
    public JiraProjectArchivingEventListener jiraProjectArchivingEventListener()
    {
        RavenEntityArchiver ravenEntityArchiver = ComponentAccessor.getOSGiComponentInstanceOfType(RavenEntityArchiver.class);
        return new JiraProjectArchivingEventListener(ravenEntityArchiver, eventPublisher());
    }
}
