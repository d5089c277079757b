package com.soldara.raven.rest.internal.document.generator;

import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.soldara.raven.RuntimeMethodMarker;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.document.generator.beans.ExportRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.MessageBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProgressBean;
import com.soldara.raven.rest.internal.document.generator.support.TemplateBeanFactory;
import com.soldara.raven.rest.internal.document.generator.support.XsrfCheckInterceptor;
import com.soldara.raven.service.document.generator.DocumentStorageService;
import com.soldara.raven.service.document.generator.ExportService;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.service.document.generator.ProjectDeletionService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document generation: the templates of a project (list, upload, delete) and the exports made with them (start,
 * progress, download of the finished document).
 */
@Path("/docgen")
@Produces(MediaType.APPLICATION_JSON)
@InterceptorChain({XsrfCheckInterceptor.class})
public class DocumentGeneratorResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(DocumentGeneratorResource.class);

    private final ProjectDeletionService templateService;
    private final ExportService exportService;
    private final ProcessDeletionService processService;
    private final DocumentStorageService documentStorage;

    // Every endpoint returns the license error before touching any service, so an unlicensed
    // instance never reaches them.
    public DocumentGeneratorResource(LicenseService licenseService, ProjectDeletionService templateService,
                                     ExportService exportService, ProcessDeletionService processService,
                                     DocumentStorageService documentStorage) {
        super(licenseService);
        this.templateService = templateService;
        this.exportService = exportService;
        this.processService = processService;
        this.documentStorage = documentStorage;
    }

    // Only SecurityException is mapped here, to 403. Other failures propagate to the REST
    // framework.
    @GET
    @Path("/templates")
    public Response getTemplates(@QueryParam("projectId") long projectId) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        try {
            return Response.ok(templateService.getTemplates(projectId)).build();
        } catch (SecurityException e) {
            return error(Response.Status.FORBIDDEN, e);
        }
    }

    // Each form field arrives as its own multipart part, and TemplateBeanFactory turns them into
    // the create form. A security failure gives 403, and any other failure, such as a bad part,
    // gives 400.
    @POST
    @Path("/templates")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @RuntimeMethodMarker
    public Response uploadTemplate(@MultipartFormParam("name") FilePart name,
                                   @MultipartFormParam("description") FilePart description,
                                   @MultipartFormParam("scopes") FilePart scopeIds,
                                   @MultipartFormParam("includeAttachments") FilePart includeAttachments,
                                   @MultipartFormParam("defaultOutputFormat") FilePart defaultOutputFormat,
                                   @MultipartFormParam("defaultBreakType") FilePart defaultBreakType,
                                   @MultipartFormParam("file") FilePart file,
                                   @MultipartFormParam("outputFormats") FilePart outputFormats,
                                   @MultipartFormParam("projectId") FilePart projectId,
                                   @MultipartFormParam("entities") FilePart entities) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        // SecurityException is a RuntimeException, so it must be caught before the general
        // Exception clause to keep its 403.
        try {
            return Response.ok(templateService.createTemplate(TemplateBeanFactory.toTemplateCreateFormBean(name, description,
                    scopeIds, includeAttachments, defaultOutputFormat, defaultBreakType, file, outputFormats, projectId, entities))).build();
        } catch (SecurityException e) {
            return error(Response.Status.FORBIDDEN, e);
        } catch (Exception e) {
            return error(Response.Status.BAD_REQUEST, e);
        }
    }

    @DELETE
    @Path("/templates/{id}")
    @RuntimeMethodMarker
    public Response deleteTemplate(@PathParam("id") int id) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        try {
            templateService.deleteTemplate(id);
            // Success answers 204 with no body.
            return Response.noContent().build();
        } catch (SecurityException e) {
            return error(Response.Status.FORBIDDEN, e);
        } catch (Exception e) {
            return error(Response.Status.BAD_REQUEST, e);
        }
    }

    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @RuntimeMethodMarker
    public Response startExport(ExportRequestBean exportRequest, @Context HttpServletRequest request) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        try {
            // getCookies returns null when the request carries none, so an empty list is passed
            // instead. The caller's cookies go to the export.
            return Response.ok(exportService.startExport(exportRequest,
                    request.getCookies() == null ? Collections.emptyList() : Arrays.asList(request.getCookies()))).build();
        } catch (SecurityException e) {
            return error(Response.Status.FORBIDDEN, e);
        } catch (Exception e) {
            return error(Response.Status.BAD_REQUEST, e);
        }
    }

    @GET
    @Path("/export/{processId}")
    public Response getProgress(@PathParam("processId") String processId) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        try {
            // Any failure, including an unknown process id, answers 404.
            ProcessDetailBean process = processService.getProcess(processId);
            return Response.ok(ProgressBean.builder().withProcessId(process.getProcessId()).withStatus(process.getStatus())
                    .withProgress(process.getGetProgress()).withMessage(process.getMessage()).build()).build();
        } catch (Exception e) {
            return error(Response.Status.NOT_FOUND, e);
        }
    }

    @GET
    @Path("/export/{processId}/download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@PathParam("processId") String processId) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        try {
            ProcessDetailBean process = processService.getProcess(processId);
            // The stored file is named by process id and output format. The download name uses the
            // document name with the same extension, and the content type comes from the process.
            File document = documentStorage.getDocumentFile(processId + "." + process.getOutputFormat());
            return Response.ok(document, process.getContentType())
                    .header("Content-Disposition", "attachment; filename=\"" + process.getDocumentName() + "."
                            + process.getOutputFormat() + "\"").build();
        } catch (Exception e) {
            return error(Response.Status.NOT_FOUND, e);
        }
    }

    // Always answers with a JSON message, even for the download endpoint that otherwise produces
    // octet streams. The full exception is logged.
    private static Response error(Response.Status status, Exception e) {
        logger.error("Document generation request failed", e);
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(MessageBean.create(e.getMessage())).build();
    }
}
