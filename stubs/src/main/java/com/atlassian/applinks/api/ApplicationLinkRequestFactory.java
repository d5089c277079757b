// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/**
 * Makes requests to a linked application, authenticated for the current user.
 */
public interface ApplicationLinkRequestFactory {

    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;
}
