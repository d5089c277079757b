// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;

/**
 * A request to a linked application.
 */
public interface ApplicationLinkRequest extends Request<ApplicationLinkRequest, Response> {
}
