/*
 * Serves the deprecated POST endpoints under /import/execution, which take execution results
 * either as a JSON body or as a multipart form with result and info parts. Each endpoint validates
 * its input first, then hands off to the import methods inherited from AbstractImportResource,
 * using the XRAY framework and an empty Capability set. ExecutionImportResponses.buildResponse
 * turns the import outcome into the HTTP response. The validators return Optional<Response>: empty
 * means the request may proceed, and a present value is the error response, sent back as is. The
 * multipart endpoint converts the result part into an ExecutionResultBean only to validate it, and
 * the import itself gets the original parts.
 */
package com.soldara.raven.rest.api.deprecated.v1.importexecution;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.api.helper.RequestValidationHelper;
import com.soldara.raven.rest.api.v1.imports.AbstractImportResource;
import com.soldara.raven.rest.api.v1.importing.execution.ExecutionImportResponses;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.jira.IssueInputParametersAssembler;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.ImportExecutionResultsService;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.source.FilePartSource;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;

/**
 * Deprecated REST endpoint for importing execution results.
 *
 */
@Path("/import/execution")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@ResourceFilters(ExceptionResponseFilter.class)
@Deprecated
public class ImportExecutionResource extends AbstractImportResource {

    // The same I18nHelper also goes to the superclass, and this copy is kept for the error
    // messages built in validateBean.
    private final I18nHelper i18nHelper;
    // The superclass does not get the converter, and only convertPart uses it, to turn the
    // multipart result part into a bean.
    private final ExecutionResultBeanConverterService converterService;


    public ImportExecutionResource(LicenseService licenseService,
                                   I18nHelper i18nHelper,
                                   ImportExecutionResultsService importService,
                                   IssueService issueService,
                                   RavenIssueTypeService issueTypeService,
                                   IssueCreatorHelper issueCreatorHelper,
                                   IssueInputParametersAssembler issueInputParametersAssembler,
                                   ProjectManager projectManager,
                                   ExecutionResultBeanConverterService converterService,
                                   PermissionService permissionService,
                                   RequestValidationHelper requestValidationHelper) {
        super(licenseService, i18nHelper, importService, issueService, issueTypeService, issueCreatorHelper,
                issueInputParametersAssembler, projectManager, permissionService, requestValidationHelper);

        this.i18nHelper = i18nHelper;
        this.converterService = converterService;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response importJson(ExecutionResultBean bean) {
        // Validation runs first, so a null bean or one whose tests have custom fields never
        // reaches resolveTestExecution or importResults.
        Optional<Response> validationResponse = validateBean(bean);
        if (validationResponse.isPresent()) {
            return validationResponse.get();
        }

        // resolveTestExecution is evaluated as an argument, before importResults runs, and both
        // use the XRAY framework.
        return ExecutionImportResponses.buildResponse(
                importResults(
                        bean,
                        resolveTestExecution(bean, ExecutionFramework.XRAY),
                        ExecutionFramework.XRAY,
                        EnumSet.noneOf(BeanValidatorService.Capability.class)
                )
        );
    }

    // The checks run in two stages: validateMultipartRequest judges the parts as a whole, and
    // convertPart then judges the parsed content of the result part. The import starts only when
    // both return empty.
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/multipart")
    public Response importMultipart(@MultipartFormParam("result") FilePart resultPart,
                                @MultipartFormParam("info") FilePart infoPart){

        Optional<Response> errorResponse = validateMultipartRequest(resultPart, infoPart);
        if (errorResponse.isPresent()) {
            return errorResponse.get();
        }
        // Only the result part is converted and validated here, and the info part is checked only
        // by validateMultipartRequest.
        Optional<Response> validationResponse = convertPart(resultPart);
        if (validationResponse.isPresent()) {
            return validationResponse.get();
        }

        return ExecutionImportResponses.buildResponse(
                importMultipartResults(
                        resultPart,
                        infoPart,
                        ExecutionFramework.XRAY,
                        EnumSet.noneOf(BeanValidatorService.Capability.class)
                )
        );
    }

    // The converted bean is used only to run validateBean and is then dropped, and the import
    // re-reads from the FilePart objects.
    private Optional<Response> convertPart(FilePart resultPart) {
        ExecutionResultBean bean = converterService
                .convertNativeFile(new FilePartSource(resultPart));

        return validateBean(bean);
    }

    /*
        Validates that the request content type is application/json, that the bean is present
        and that its tests have no custom fields.
     */
    private Optional<Response> validateBean(ExecutionResultBean bean) {

        // The media type check comes first, so a mismatch is reported even when the bean is null.
        Optional<Response> error = validateMediaType(MediaType.APPLICATION_JSON_TYPE);
        if (error.isPresent()) {
            return error;
        }
        // A null bean gives 400 Bad Request with a localized plain-text message. On the multipart
        // path this case arises when the converter returns null for the result part.
        if (bean == null) {
            final String errorMessage = i18nHelper.getText("import-export-resource.errors.input-exec-bean-required");
            return Optional.of(
                    ResponseHelper.buildErrorResponse(
                            Response.Status.BAD_REQUEST,
                            MediaType.TEXT_PLAIN_TYPE,
                            errorMessage
                    )
            );
        }

        // If any test in the bean has custom fields, the whole request is refused with a localized
        // 400 plain-text response.
        if (hasCustomFields(bean)) {
            final String customFieldsNotSupportedError =
                    i18nHelper.getText("public-rest-api.import.error.testruns.customFields");

            return Optional.of(
                    ResponseHelper.buildErrorResponse(
                            Response.Status.BAD_REQUEST,
                            MediaType.TEXT_PLAIN_TYPE,
                            customFieldsNotSupportedError
                    )
            );
        }

        return Optional.empty();
    }

    // A null tests list counts as empty, giving false. CollectionUtils.isNotEmpty treats a null
    // custom-field collection as empty. For example, with tests A having no custom fields and B
    // having one, the stream finds A false and B true, and returns true at B.
    private boolean hasCustomFields(ExecutionResultBean bean) {
        return Optional.ofNullable(bean.getTests()).orElseGet(Collections::emptyList)
                .stream()
                .map(TestRunBean::getCustomFields)
                .anyMatch(CollectionUtils::isNotEmpty);
    }

}
