// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

/**
 * The application links the host has.
 */
public interface ApplicationLinkService {

    ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException;

    Iterable<ApplicationLink> getApplicationLinks();

    Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type);

    ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type);
}
