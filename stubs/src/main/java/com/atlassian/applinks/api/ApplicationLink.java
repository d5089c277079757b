// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * A link from the host to another application.
 */
public interface ApplicationLink {

    ApplicationId getId();

    ApplicationType getType();

    String getName();

    URI getDisplayUrl();

    URI getRpcUrl();

    boolean isPrimary();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
