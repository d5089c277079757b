/*
 * Exposes REST endpoints under /resolutions that create or remove a Jira resolution named by a
 * query parameter. Both handlers first ask the inherited licence check for an error response and
 * return it unchanged when one is present, and both are wrapped by ProfileBlockFilter. Resolutions
 * are found by scanning every one that ResolutionManager returns and comparing names.
 */
package com.soldara.raven.rest.internal.resolutions;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.configuration.ProfileBlockFilter;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/resolutions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ResolutionResource extends LicenseCheckedResource {

    /**
     * Supplies the list that both handlers scan and performs the actual create and remove calls.
     */
    private final ResolutionManager resolutionManager;

    public ResolutionResource(LicenseService licenseService,
            ResolutionManager resolutionManager) {
        super(licenseService);

        this.resolutionManager = resolutionManager;
    }

    @POST
    @Path("resolution")
    @Produces(MediaType.APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response createResolution(@QueryParam("name") String name, @QueryParam("description") String description) {
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError.get();
        }

        // The match is exact and case-sensitive through String.equals, so with an existing "Done"
        // a request for "done" is not a conflict and goes on to createResolution, while an equal
        // name gives 409 and creates nothing.
        if (resolutionManager.getResolutions().stream().anyMatch(res -> res.getName().equals(name))) {
            return Response.status(Status.CONFLICT).build();
        } else {
            resolutionManager.createResolution(name, description);
            return Response.ok().build();
        }
    }

    @DELETE
    @Path("resolution")
    @Produces(MediaType.APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response deleteResolution(@QueryParam("name") String name) {
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError.get();
        }

        // findAny picks one match if several share the name; names created through this resource
        // stay unique because createResolution refuses duplicates with 409.
        Resolution resolution = resolutionManager.getResolutions().stream()
                .filter(res -> res.getName().equals(name))
                .findAny()
                .orElse(null);

        // if the resolution doesn't exist then return not found
        if (resolution == null) {
            return Response.status(Status.NOT_FOUND).build();
        } else {
            // issues using the removed resolution are switched to resolution "0"
            resolutionManager.removeResolution(resolution.getId(), "0");
            return Response.ok().build();
        }
    }
}
