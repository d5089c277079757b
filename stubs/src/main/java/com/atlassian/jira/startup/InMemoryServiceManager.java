// Stand-in for the Jira host: in-memory services.
package com.atlassian.jira.startup;

import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceException;
import com.atlassian.jira.service.ServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the services added, each stored with the next id, its class name and its cron expression.
 */
public class InMemoryServiceManager implements ServiceManager {

    private final Map<Long, JiraServiceContainer> services = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    @Override
    public Collection<JiraServiceContainer> getServices() {
        return new ArrayList<>(services.values());
    }

    @Override
    public JiraServiceContainer addService(String name, Class<?> serviceClass, String cronExpression) throws ServiceException {
        if (serviceClass == null) {
            throw new ServiceException("No service class given for the service " + name);
        }
        StoredService service = new StoredService(nextId.getAndIncrement(), name, serviceClass.getName(), cronExpression);
        services.put(service.id, service);
        return service;
    }

    @Override
    public void removeService(Long id) throws Exception {
        if (id == null || services.remove(id) == null) {
            throw new IllegalArgumentException("No service with the id " + id);
        }
    }

    private static class StoredService implements JiraServiceContainer {

        private final Long id;
        private final String name;
        private final String serviceClass;
        private final String cronExpression;

        StoredService(Long id, String name, String serviceClass, String cronExpression) {
            this.id = id;
            this.name = name;
            this.serviceClass = serviceClass;
            this.cronExpression = cronExpression;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getServiceClass() {
            return serviceClass;
        }

        @Override
        public String getCronExpression() {
            return cronExpression;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
