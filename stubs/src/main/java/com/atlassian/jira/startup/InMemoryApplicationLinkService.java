// Stand-in for the Jira host: in-memory application links.
package com.atlassian.jira.startup;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.TypeNotInstalledException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the application links by id (none until a link is added), in the order they were added.
 */
public class InMemoryApplicationLinkService implements ApplicationLinkService {

    private final Map<ApplicationId, ApplicationLink> links = new ConcurrentHashMap<>();
    private final List<ApplicationId> order = new ArrayList<>();

    /**
     * Adds a link, or replaces the link with the same id.
     */
    public synchronized void addApplicationLink(ApplicationLink link) {
        if (links.put(link.getId(), link) == null) {
            order.add(link.getId());
        }
    }

    @Override
    public ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException {
        // This stub never throws TypeNotInstalledException, while the applinks service throws it
        // when a link's application type is not installed.
        return id == null ? null : links.get(id);
    }

    @Override
    public synchronized Iterable<ApplicationLink> getApplicationLinks() {
        return order.stream().map(links::get).collect(Collectors.toList());
    }

    @Override
    public synchronized Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        return order.stream().map(links::get)
                .filter(link -> type.isInstance(link.getType()))
                .collect(Collectors.toList());
    }

    /**
     * The link of the type marked primary; otherwise the first of the type; null when there is none.
     */
    @Override
    public synchronized ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type) {
        List<ApplicationLink> ofType = new ArrayList<>();
        getApplicationLinks(type).forEach(ofType::add);
        return ofType.stream().filter(ApplicationLink::isPrimary).findFirst()
                .orElse(ofType.isEmpty() ? null : ofType.get(0));
    }
}
