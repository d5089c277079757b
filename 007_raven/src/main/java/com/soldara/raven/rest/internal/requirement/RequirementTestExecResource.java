/*
 * Serves a REST GET that gathers defaults for creating a Test Execution from a requirement: a
 * summary, fix versions, project, description, candidate tests and the most common assignee among
 * those tests. The request passes a license check, then a lookup that requires the issue to exist,
 * be a requirement and be browsable, then a check that the Test Execution issue type exists. Each
 * failed check returns an error response early. Tests come from inward links of the configured
 * coverage link type, and getLinkedTests expands test sets into their unarchived tests. The result
 * is a CreateTestExecHelperBean sent with caching disabled.
 */
package com.soldara.raven.rest.internal.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issue.view.testplan.beans.CreateTestExecHelperBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.function.Function.identity;

@Path("/requirementTestExec/{issueKey}")
public class RequirementTestExecResource extends LicenseCheckedResource {

    private static final Logger LOG = LoggerFactory.getLogger(RequirementTestExecResource.class);
	
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18nHelper;
    private final ProjectManager projectManager;
    private final IssueLinkManager issueLinkManager;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final RavenConfigurationService configurationService;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final RequirementService requirementService;
    private final PermissionService permissionService;
    /**
     * Length cap for the localized summary. When the filled-in text is longer, the summary is
     * rebuilt from the issue key instead of the summary text.
     */
    private static final int SUMMARY_MAX_LENGTH = 255;

	public RequirementTestExecResource(LicenseService licenseService, IssueManager issueManager,
									   RavenIssueTypeService issueTypeService, I18nHelper i18nHelper,
									   ProjectManager projectManager, IssueLinkManager issueLinkManager,
									   RavenIssueLinkManager ravenIssueLinkManager,
									   RavenConfigurationService configurationService,
									   ArchivableEntityFilter archivableEntityFilter,
									   RequirementService requirementService,
									   PermissionService permissionService) {
		super(licenseService);
		this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
		this.i18nHelper = i18nHelper;
        this.projectManager = projectManager;
        this.issueLinkManager = issueLinkManager;
        this.ravenIssueLinkManager  = ravenIssueLinkManager;
        this.configurationService = configurationService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.requirementService = requirementService;
        this.permissionService = permissionService;
	}

    @GET
    @Path("/createtestexechelper")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response createTestExecHelper(@PathParam("issueKey") String issueKey, @QueryParam("subTestExec") boolean subTestExec) {
		// A non-null response means the license check failed, and it is returned unchanged before
		// any issue lookup.
		Response license = licenseErrorOrNull();
		if (license != null) {
			return license;
		}

        Issue requirement = this.issueManager.getIssueObject(issueKey);
        // A missing issue, a non-requirement and an issue the user cannot browse all give the same
        // 404 message, so the caller cannot tell these cases apart.
        if(requirement == null || !this.requirementService.isRequirementIssue(requirement)
                || !permissionService.canBrowse(requirement)) {
            String msg = this.i18nHelper.getText("common.error.message.requirement.key.not-found", issueKey);
            LOG.error(msg);
            return ResponseHelper.errorResponse(Status.NOT_FOUND, msg);
        }

        String summary;
        // subTestExec picks the sub-task template or the normal template. Both fall back to the
        // key when the text exceeds 255 characters. For example, a 300-character requirement
        // summary makes the first text too long, so the key is used instead, and that second text
        // is not measured again.
        if (subTestExec) {
            summary = this.i18nHelper.getText("view-issue-requirement-test-coverage-section.create-subtask-testexec.summary", requirement.getSummary());
            if (summary.length() > SUMMARY_MAX_LENGTH) {
                summary = this.i18nHelper.getText("view-issue-requirement-test-coverage-section.create-subtask-testexec.summary", requirement.getKey());
            }
        } else {
            summary = this.i18nHelper.getText("view-issue-requirement-test-coverage-section.create-testexec.summary", requirement.getSummary());
            if (summary.length() > SUMMARY_MAX_LENGTH) {
                summary = this.i18nHelper.getText("view-issue-requirement-test-coverage-section.create-testexec.summary", requirement.getKey());
            }
        }

        List<CreateTestExecHelperBean.FixVersion> fixVersions = requirement.getFixVersions().stream()
                        .map(v -> new CreateTestExecHelperBean.FixVersion(v.getName(), v.getId())).collect(Collectors.toList());

        // Falls back to an empty key when the issue has no project object.
        String projectKey = Optional.ofNullable(requirement.getProjectObject()).map(Project::getKey).orElse("");

        // The Test Execution issue type may be missing from the instance, and then the request
        // ends with 404 before any tests are collected.
        Optional<IssueType> testExecIssueType = issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION);
        if (!testExecIssueType.isPresent()) {
            final String issueTypeErrorMsg = i18nHelper.getText("raven.import-exec-results.invalid-issue-type", RavenIssueType.TESTEXECUTION.getName());
            LOG.error("Test Execution Issue Type not found.");
            return ResponseHelper.errorResponse(Status.NOT_FOUND, issueTypeErrorMsg);
        }
        List<RavenProjectBean> testExecProjects = projectManager.getProjects().stream()
                .filter(p -> p.getIssueTypes().contains(testExecIssueType.get()))
                .map(RavenProjectBean::new)
                .collect(Collectors.toList());

        Long currentProjectId = requirement.getProjectId();

        // Only inward links whose type name equals the configured coverage link type count. Source
        // ids are deduplicated before each issue is loaded, and each loaded issue expands through
        // getLinkedTests. A test linked both directly and through a test set therefore appears
        // once in the final key set.
        Set<String> testKeys = this.issueLinkManager.getInwardLinks(requirement.getId()).stream()
                .filter(this::isConfiguredLinkType)
                .map(IssueLink::getSourceId).collect(Collectors.toSet()).stream()
                .map(this.issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(this::getLinkedTests)
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .map(Issue::getKey)
                .collect(Collectors.toSet());

        // Counts how many of the collected tests each assignee holds, skipping unassigned tests.
        // For example, tests assigned A, A, B plus one unassigned give {A=2, B=1}.
        Map<String, Long> assigneeOccurrence = testKeys.stream()
                .map(this.issueManager::getIssueObject)
                .map(Issue::getAssigneeId)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(identity(), Collectors.counting()));

        // Picks the assignee with the highest count, which is A in the example above. On a tie,
        // whichever entry the map yields first wins. With no assigned tests the result is an empty
        // string.
        String firstOccurenceAssignee = assigneeOccurrence.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");

        // The description is sent twice: once raw and once rendered from wiki markup to HTML.
        CreateTestExecHelperBean createTestExecHelperBean = new CreateTestExecHelperBean(projectKey, currentProjectId, summary,
                requirement.getDescription(), TextUtils.renderWikiFieldToHTML(requirement.getDescription()),
                firstOccurenceAssignee, testKeys, fixVersions);

        return Response.ok(createTestExecHelperBean).cacheControl(ResponseHelper.noCacheControl).build();
	}

    /**
     * A test counts only when it is unarchived. A test set contributes its unarchived tests
     * through the test-set-to-test link. Any other issue type contributes nothing.
     */
    private List<Issue> getLinkedTests(Issue issue) {
        if (issueTypeService.isTest(issue) && archivableEntityFilter.isUnarchived(issue)) {
            return Collections.singletonList(issue);
        } else if(issueTypeService.isTestSet(issue)) {
            return ravenIssueLinkManager.getOutwardLinkedUnarchivedIssues(issue, RavenIssueLinkType.TESTSET_TEST);
        }
        return Collections.emptyList();
    }

    /**
     * When no coverage link type is configured, every link is rejected, so the collected test keys
     * end up empty.
     */
    private boolean isConfiguredLinkType(IssueLink issueLink) {
        return configurationService.getCoverageLinkTypeName()
                .map(configuredLinkType -> configuredLinkType.equals(issueLink.getIssueLinkType().getName()))
                .orElse(false);
    }

}
