/*
 * Rejects REST requests when the license check reports a problem, before they reach the resource
 * method. The constructor looks up LicenseService from OSGi and hands it to
 * LicenseCheckedResource. filter asks the inherited licenseErrorJson for an error response, and
 * the class registers itself as the request filter only.
 */
package com.soldara.raven.rest.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;

import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LicenseCheckFilter extends LicenseCheckedResource implements ContainerRequestFilter, ResourceFilter {

    public LicenseCheckFilter() {
        super(ComponentAccessor.getOSGiComponentInstanceOfType(LicenseService.class));
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        Optional<Response> json = licenseErrorJson();
        if (json.isPresent()) {
            // Throwing sends the license error response to the client instead of passing the
            // request on.
            throw new WebApplicationException(json.get());
        }
        return request;
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return null;
    }
}
