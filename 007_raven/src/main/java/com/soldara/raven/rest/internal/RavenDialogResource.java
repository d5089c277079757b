/*
 * Serves two dialog REST endpoints. One returns the versions of a project whose names appear in a
 * requested set. The other confirms that a project key exists and reports whether creating a
 * test-execution issue there requires fields. Both reject a blank or unknown key with a 400 and a
 * localised message, and both mark their responses as not cacheable.
 */
package com.soldara.raven.rest.internal;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ErrorMessage;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ProjectUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

@Path("/ravenDialog")
public class RavenDialogResource {

    private final I18nHelper i18n;
    private final ProjectManager projectManager;
	private final RavenIssueTypeService issueTypeService;

    public RavenDialogResource(I18nHelper i18n,
                               final ProjectManager projectManager,
	                           final RavenIssueTypeService issueTypeService) {
        this.i18n = i18n;
        this.projectManager = projectManager;
	    this.issueTypeService = issueTypeService;
    }

    @GET
    @Path("/getVersionByName")
    public Response getVersionsByName(@QueryParam("projectKey") String projectKey,
                                      @QueryParam("versionName") Set<String> versionNames) {

        if (StringUtils.isBlank(projectKey)) {
            String errorMsg = i18n.getText("dialogs.projectselector.testexec.error.project-key.required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // The key is trimmed before lookup here, whereas validateProject looks its key up
        // untrimmed.
        final Project project = projectManager.getProjectObjByKey(projectKey.trim());

        if (project == null) {
            String errorMsg = i18n.getText("dialogs.projectselector.testexec.error.project-key.invalid", projectKey);
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        final List<VersionOption> versions;

        // An empty name set returns an empty list without reading the project's versions.
        if (versionNames.isEmpty()) {
            versions = Collections.emptyList();
        } else {
            // Names must match exactly and a requested name with no version is ignored. For
            // example, {"1.0", "9.9"} against a project holding only 1.0 yields one option.
            versions = project.getVersions().stream()
                    .filter(Objects::nonNull)
                    .filter(v -> versionNames.contains(v.getName()))
                    .map(v -> new VersionOption(v.getId().toString(), v.getName(), v.getDescription()))
                    .collect(Collectors.toList());
        }

        return Response.ok(versions)
                       .cacheControl(noCacheControl)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .build();
    }

	@GET
	@Path("/validateSelectedProject")
	public Response validateProject(@QueryParam("projectKey") String projectKey) {
		if (StringUtils.isBlank(projectKey)) {
			String errorMsg = i18n.getText("dialogs.projectselector.testexec.error.project-key.required");
			return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
		}

		Project project = projectManager.getProjectObjByKey(projectKey);

		if (project == null) {
			String errorMsg = i18n.getText("dialogs.projectselector.testexec.error.project-key.invalid", projectKey);
			return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
		}

		// Asks whether the create operation for the test-execution issue type has required fields
		// in this project.
		boolean requiredFields = ProjectUtil.hasRequiredFields(project.getId(),
				issueTypeService.findIssueType(RavenIssueType.TESTEXECUTION), IssueOperations.CREATE_ISSUE_OPERATION);
		// Required fields are reported as a 200 whose body is an ErrorMessage with title and
		// description, not as an error status. Otherwise the answer is an empty 200.
		if (requiredFields) {
			final String title = i18n.getText("dialogs.projectselector.testexec.error.required-fields.title");
			final String description = i18n.getText("dialogs.projectselector.testexec.error.required-fields", project.getId().toString());
			return Response.ok(new ErrorMessage(title, description))
						   .cacheControl(noCacheControl)
						   .type(MediaType.APPLICATION_JSON_TYPE)
						   .build();
		}
		return Response.ok()
					   .cacheControl(noCacheControl)
					   .build();
	}

    /**
     * Version option whose getId override binds the id under the element name "value" while
     * returning the parent's id unchanged.
     */
    private class VersionOption extends VersionBean {

        VersionOption(String id, String name, String description) {
            super(id, name, description);
        }

        @Override
        @XmlElement(name = "value")
        public String getId() {
            return super.getId();
        }
    }

}
