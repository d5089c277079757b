// Stand-in for the Jira host API (com.atlassian.jira.service).
package com.atlassian.jira.service;

import java.util.Collection;

/**
 * Adds, lists and removes the host's scheduled services.
 */
public interface ServiceManager
{
    Collection<JiraServiceContainer> getServices();

    JiraServiceContainer addService(String name, Class<?> serviceClass, String cronExpression) throws ServiceException;

    void removeService(Long id) throws Exception;
}
