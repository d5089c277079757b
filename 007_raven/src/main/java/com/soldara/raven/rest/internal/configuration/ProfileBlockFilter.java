/*
 * Jersey resource filter that blocks the annotated endpoints when the production profile is
 * active. The request filter then throws a WebApplicationException carrying a no-cache 503
 * response, which ends the request before the resource method runs. Otherwise the request passes
 * through unchanged.
 */
package com.soldara.raven.rest.internal.configuration;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.soldara.raven.util.ProfileUtil;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

public class ProfileBlockFilter implements ContainerRequestFilter, ResourceFilter {
    @Override
    public ContainerRequest filter(ContainerRequest containerRequest) {
        if (ProfileUtil.isPrdProfile()) {
            final Response response = Response.status(Response.Status.SERVICE_UNAVAILABLE)
                                              .cacheControl(noCacheControl)
                                              .build();
            throw new WebApplicationException(response);
        }
        return containerRequest;
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        // Null tells Jersey this filter has no response side.
        return null;
    }
}
