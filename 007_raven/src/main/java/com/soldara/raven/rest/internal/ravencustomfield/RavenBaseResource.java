package com.soldara.raven.rest.internal.ravencustomfield;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;

import java.util.Optional;

import javax.ws.rs.core.Response;

/**
 * Base of the licence-checked resources that answer with JSON values or plain error responses.
 */
public abstract class RavenBaseResource extends LicenseCheckedResource {

    private final I18nHelper i18nHelper;

    protected RavenBaseResource(LicenseService licenseService, I18nHelper i18nHelper) {
        super(licenseService);
        this.i18nHelper = i18nHelper;
    }

    protected Optional<Response> checkLicense() {
        return licenseErrorJson();
    }

    protected Response invalidParameters() {
        // The message is taken from the i18n key, so it follows the user's language.
        return badRequest(i18nHelper.getText("common.error.invalid-parameters"));
    }

    protected Response badRequest(String message) {
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
    }

    /**
     * The id is shown through String.valueOf, so a null id appears as "null" in the message.
     */
    protected Response notFound(Object id) {
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                i18nHelper.getText("common.label.issue-not-found", String.valueOf(id)));
    }

    protected Response testRunNotFound(Object testRunId) {
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                i18nHelper.getText("common.error.test-run-notfound", String.valueOf(testRunId)));
    }

    protected Response forbidden() {
        return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("common.error.issue.permission"));
    }

    protected Response failure(String message) {
        return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, message);
    }

    /**
     * The result's value as JSON, or its message as a failure.
     */
    protected Response resultResponse(OperationResult<?> result) {
        // Failure is checked first, so get() is only called on a successful result.
        if (result.failed()) {
            return failure(result.getMessage());
        }
        return RavenCustomFieldUtil.mapValueResponse(result.get());
    }
}
