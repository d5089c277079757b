/*
 * Base for REST resources that must refuse work when the license is not valid: each check asks the
 * license service for the current status, turns an invalid one into a no-cache 401 response whose
 * body is the status message, and yields nothing for a valid one so the caller goes on.
 */
package com.soldara.raven.rest.internal;

import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;

public abstract class LicenseCheckedResource {

    private final LicenseService licenseService;

    public LicenseCheckedResource(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Gives null instead of an empty Optional so callers can use a plain null check, with JSON as
     * the media type.
     */
    protected Response licenseErrorOrNull() {
        return licenseErrorJson().orElse(null);
    }

    @Deprecated
    protected Response licenseErrorOrNull(MediaType mediaType) {
        return licenseError(mediaType).orElse(null);
    }

    @Nonnull
    protected Optional<Response> licenseErrorJson() {
        return licenseError(APPLICATION_JSON_TYPE);
    }

    @Nonnull
    protected Optional<Response> licenseError(MediaType mediaType) {
        LicenseStatus licenseStatus = licenseService.getLicenseStatus();
        if (!licenseStatus.isValid()) {
            return Optional.of(Response.status(Response.Status.UNAUTHORIZED).entity(licenseStatus.getMessage()).type(mediaType)
                    .cacheControl(ResponseHelper.noCacheControl).build());
        }

        return Optional.empty();
    }
}
