/*
 * Exposes plugin configuration over REST as JSON. It reads and writes stored settings, clones an
 * issue, removes a project's screen and issue type scheme setup, reports pagination defaults and
 * whether the test repository is enabled, and adds a requirement project. Every endpoint first
 * runs the inherited license check and returns its 401 response unchanged when the license is
 * invalid. Endpoints marked with ProfileBlockFilter are refused with 503 before they run when the
 * production profile is active.
 */
package com.soldara.raven.rest.internal.configuration;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertyImplementationException;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issuetype.RavenIssueTypeSchemeManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.api.beans.PageResultsConfigurationBean;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.impl.PaginationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static com.soldara.raven.util.RavenProperties.getPropertySet;
import static com.soldara.raven.util.UserUtil.getLoggedInUserOpt;
import static java.util.Optional.ofNullable;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/configuration")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class ConfigurationResource extends LicenseCheckedResource {

    private final PaginationHelper paginationHelper;
    private final RavenScreenManager screenManager;
    private final RavenIssueTypeSchemeManager issueTypeSchemeManager;
    private final ProjectManager projectManager;
    private final IssueService issueService;
    private final RavenConfigurationService configurationService;
    private final RequirementProjectMappingManager requirementProjectMappingManager;

    public ConfigurationResource(
            LicenseService licenseService,
            PaginationHelper paginationHelper,
            RavenScreenManager ravenScreenManager,
            RavenIssueTypeSchemeManager ravenIssueTypeSchemeManager,
            ProjectManager projectManager,
            IssueService issueService,
            RavenConfigurationService configurationService,
            RequirementProjectMappingManager requirementProjectMappingManager) {
        super(licenseService);
        this.paginationHelper = paginationHelper;
        this.screenManager = ravenScreenManager;
        this.issueTypeSchemeManager = ravenIssueTypeSchemeManager;
        this.projectManager = projectManager;
        this.issueService = issueService;
        this.configurationService = configurationService;
        this.requirementProjectMappingManager = requirementProjectMappingManager;
    }

    @GET
    @Path("/settings")
    @Produces(APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response getSetting(@QueryParam("property") final String property) {

        // licenseErrorOrNull checks with JSON; a non-null result is the 401 response to send as
        // is.
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        try {
            // Reads the named property in its stored type. A null value gives 204 with no body;
            // otherwise the body is a one-entry map from name to value, so property "x" storing 5
            // returns {"x":5}.
            return ofNullable(getPropertySet().getAsActualType(property))
                    .map(value -> Collections.singletonMap(property, value))
                    .map(result -> Response.ok(result).cacheControl(noCacheControl).build())
                    .orElse(Response.noContent()
                                                     .cacheControl(noCacheControl)
                                                     .build());
        } catch (final PropertyImplementationException ignored) {
        }

        // Reached only when the property set throws PropertyImplementationException, which is
        // swallowed and answered like a missing value with 204.
        return Response.noContent()
         .cacheControl(noCacheControl)
         .build();
    }

    @POST
    @Path("/clone")
    @Produces(APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response cloneIssue(@QueryParam("issueKey") final String issueKey, @QueryParam("summary") final String summary) {
        Optional<Response> licenseError = licenseErrorJson();
        if (licenseError.isPresent()) {
            return licenseError.get();
        }

        // With no logged-in user, the issue lookup, validation and clone all run with a null user.
        final ApplicationUser user = getLoggedInUserOpt().orElse(null);
        final MutableIssue theOriginal = issueService.getIssue(user, issueKey).getIssue();
        // The three true flags and the empty map go straight to validateClone. A failed validation
        // yields a bare 500 and no clone is made.
        IssueService.CloneValidationResult result = issueService.validateClone(user, theOriginal, summary,
                true, true, true, Collections.emptyMap());
        if (!result.isValid()) {
            return Response.serverError().cacheControl(noCacheControl).build();
        }

        // The clone outcome is not inspected; success is reported once validation has passed.
        issueService.clone(user, result);
        return Response.ok(Collections.singletonMap("status", "success")).cacheControl(noCacheControl).build();
    }

    @POST
    @Path("/settings")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response saveSettings(final Map<String, Object> values) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // Each entry is written to the property set in its own type, in the map's iteration order,
        // and the same map is echoed back. An exception partway leaves the earlier entries
        // written.
        values.forEach(getPropertySet()::setAsActualType);
        return Response.ok(values)
         .cacheControl(noCacheControl)
         .build();
    }

    @POST
    @Path("/integrationtestscleanup")
    @ResourceFilters(ProfileBlockFilter.class)
    public Response cleanupIntegrationTest(@QueryParam("project") final String project) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        final Project projectObj = projectManager.getProjectObjByKey(project);
        final Collection<FieldScreenScheme> screenSchemes = screenManager.getFieldScreenSchemes(projectObj);
        // Screens are gathered from the schemes' items while the schemes still exist. The set
        // means a screen used by several items is removed only once.
        final Collection<FieldScreen> ravenFieldScreens =
                screenSchemes
                        .stream()
                        .map(FieldScreenScheme::getFieldScreenSchemeItems)
                        .flatMap(Collection::stream)
                        .map(FieldScreenSchemeItem::getFieldScreen)
                        .collect(Collectors.toSet());
        // Removal order: the project's links to screen schemes and to the issue type scheme go
        // first, then the screen schemes, then the screens they referred to.
        screenManager.removeFieldScreenSchemeAssociations(projectObj);
        issueTypeSchemeManager.removeIssueTypeSchemeAssociation(projectObj);
        screenManager.removeFieldScreenSchemes(screenSchemes);
        screenManager.removeFieldScreens(ravenFieldScreens);
        return Response.ok().
         cacheControl(noCacheControl).
                build();
    }

    @GET
    @Path("/pagination")
    public Response getPagination() {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // Copies the three pagination defaults from the helper into the bean returned as the body.
        PageResultsConfigurationBean bean = new PageResultsConfigurationBean();
        bean.setDefaultLimit(this.paginationHelper.getDefaultLimit());
        bean.setDefaultPage(this.paginationHelper.getDefaultPage());
        bean.setMaximumResultsPerPage(this.paginationHelper.getMaximumResultsPerPage());

        return Response.ok(bean)
                .cacheControl(noCacheControl)
                .build();
    }

    @GET
    @Path("/testRepository")
    public Response getTestRepositoryStatus() {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }
        // The body is a one-entry map such as {"isEnabled": true}.
        return Response.ok(Collections.singletonMap("isEnabled",this.configurationService.isTestRepositoryEnabled()))
                .cacheControl(noCacheControl)
                .build();
    }


    @POST
    @Path("/requirementProjects")
    @Produces(APPLICATION_JSON)
    @ResourceFilters(ProfileBlockFilter.class)
    public Response addRequirementProject(@QueryParam("projectKey") final String projectKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // An unknown project key is ignored, and the request is still answered with 200 and no
        // body.
        ofNullable(projectManager.getProjectByCurrentKey(projectKey))
                .ifPresent(this::saveRequirementProject);

        return Response.ok().build();
    }

    private void saveRequirementProject(Project project) {
        // Builds a key-to-project map of the projects already mapped. When the new key is absent,
        // the whole list (old projects plus the new one) is handed to addProjects; when it is
        // present, nothing is written.
        final Map<String, Project> projectMap = requirementProjectMappingManager
            .getMappedProjects().stream()
            .collect(Collectors.toMap(Project::getKey, p -> p));
        if (!projectMap.containsKey(project.getKey())) {
            projectMap.put(project.getKey(), project);
            requirementProjectMappingManager.addProjects(new ArrayList<>(projectMap.values()));
        }
    }
}
