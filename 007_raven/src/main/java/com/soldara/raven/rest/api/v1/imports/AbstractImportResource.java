package com.soldara.raven.rest.api.v1.imports;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestExecutionInfoBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.api.helper.RequestValidationHelper;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.jira.IssueInputParametersAssembler;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.service.IssueCreatorHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.ImportExecutionResultsService;
import com.soldara.raven.service.impl.result.ImportExecutionResult;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the resources that import execution results: checks the licence and the request, builds
 * the import request and hands the results to the import service.
 */
public abstract class AbstractImportResource extends LicenseCheckedResource {

    protected final I18nHelper i18nHelper;
    protected final ImportExecutionResultsService importService;
    protected final IssueService issueService;
    protected final RavenIssueTypeService issueTypeService;
    protected final IssueCreatorHelper issueCreatorHelper;
    protected final IssueInputParametersAssembler issueInputParametersAssembler;
    protected final ProjectManager projectManager;
    protected final PermissionService permissionService;
    protected final RequestValidationHelper requestValidationHelper;

    /**
     * Injected per request by JAX-RS; it is null outside a request, which the check below allows.
     */
    @Context
    private HttpHeaders httpHeaders;

    protected AbstractImportResource(LicenseService licenseService, I18nHelper i18nHelper,
                                     ImportExecutionResultsService importService, IssueService issueService,
                                     RavenIssueTypeService issueTypeService, IssueCreatorHelper issueCreatorHelper,
                                     IssueInputParametersAssembler issueInputParametersAssembler,
                                     ProjectManager projectManager, PermissionService permissionService,
                                     RequestValidationHelper requestValidationHelper) {
        super(licenseService);
        this.i18nHelper = i18nHelper;
        this.importService = importService;
        this.issueService = issueService;
        this.issueTypeService = issueTypeService;
        this.issueCreatorHelper = issueCreatorHelper;
        this.issueInputParametersAssembler = issueInputParametersAssembler;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
        this.requestValidationHelper = requestValidationHelper;
    }

    /**
     * The licence error, or an error when the request body is not of the expected media type.
     */
    protected Optional<Response> validateMediaType(MediaType expected) {
        // The licence is checked before the body, so an unlicensed caller gets the licence error
        // whatever was sent.
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError;
        }
        MediaType actual = httpHeaders == null ? null : httpHeaders.getMediaType();
        // A request that declares no content type passes; only a declared type that is not
        // compatible is rejected, and wildcards count as compatible.
        if (actual != null && !expected.isCompatible(actual)) {
            return Optional.of(ResponseHelper.buildErrorResponse(Response.Status.UNSUPPORTED_MEDIA_TYPE, MediaType.TEXT_PLAIN_TYPE,
                    i18nHelper.getText("import-export-resource.errors.invalid-media-type", expected.toString())));
        }
        return Optional.empty();
    }

    /**
     * The licence error, or an error when the results part or the info part is missing.
     */
    protected Optional<Response> validateMultipartRequest(FilePart resultPart, FilePart infoPart) {
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError;
        }
        if (resultPart == null) {
            return Optional.of(ResponseHelper.buildErrorResponse(Response.Status.BAD_REQUEST, MediaType.TEXT_PLAIN_TYPE,
                    i18nHelper.getText("import-export-resource.errors.result-part-required")));
        }
        if (infoPart == null) {
            return Optional.of(ResponseHelper.buildErrorResponse(Response.Status.BAD_REQUEST, MediaType.TEXT_PLAIN_TYPE,
                    i18nHelper.getText("import-export-resource.errors.info-part-required")));
        }
        return Optional.empty();
    }

    /**
     * The import request for results that name their test execution (and its data) themselves.
     */
    protected ImportRequest resolveTestExecution(ExecutionResultBean bean, ExecutionFramework framework) {
        // The test execution data is built from the bean itself, so the results decide the fields
        // of the execution.
        ImportRequest request = new ImportRequest()
                .setTestExecutionKey(bean.getTestExecutionKey())
                .setActionName(bean.getActionName())
                .setResultFormat(framework.getResultFormat())
                .setTestExecutionData(issueCreatorHelper.buildExecutionResultUpdate(bean));
        TestExecutionInfoBean info = bean.getInfo();
        if (info != null) {
            request.setProjectKey(info.getProject());
            // The info part names at most one plan. A blank key is left unset rather than sent as
            // a one-element list.
            if (StringUtils.isNotBlank(info.getTestPlanKey())) {
                request.setTestPlanKeys(Collections.singletonList(info.getTestPlanKey()));
            }
        }
        return request;
    }

    protected ImportExecutionResult importResults(ExecutionResultBean bean, ImportRequest request, ExecutionFramework framework,
                                                  EnumSet<BeanValidatorService.Capability> capabilities) {
        // The setter changes the given request in place, so the framework's format replaces any
        // format the caller set.
        return importService.importResultBean(bean, request.setResultFormat(framework.getResultFormat()), capabilities);
    }

    /**
     * Imports a results file, creating or updating the test execution from the fields of the info
     * part (issue JSON).
     */
    protected ImportExecutionResult importMultipartResults(FilePart resultPart, FilePart infoPart, ExecutionFramework framework,
                                                           EnumSet<BeanValidatorService.Capability> capabilities) {
        // The info may come back null; the chain below stops quietly on a null info, null fields
        // or a missing project.
        IssueUpdateBean info = issueCreatorHelper.parseExecutionResultFile(infoPart);
        ImportRequest request = new ImportRequest()
                .setTestExecutionData(info)
                .setResultFormat(framework.getResultFormat());
        // A project key is only taken from an object with a key.
        // {"fields":{"project":{"key":"ABC"}}} gives "ABC", a project given only by id sets none,
        // and a numeric key becomes its text.
        Optional.ofNullable(info)
                .map(IssueUpdateBean::fields)
                .map(fields -> fields.get("project"))
                .filter(java.util.Map.class::isInstance)
                .map(project -> ((java.util.Map<?, ?>) project).get("key"))
                .map(String::valueOf)
                .ifPresent(request::setProjectKey);
        return importService.importResultsFromPart(resultPart, request, framework, capabilities);
    }
}
