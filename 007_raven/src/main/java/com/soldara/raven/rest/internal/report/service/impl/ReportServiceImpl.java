package com.soldara.raven.rest.internal.report.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.VersionJsonBean;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.reports.traceability.beans.ReportResolutionJsonBean;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.PluginUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All capability flags follow the enterprise check. Every project-resolving overload ends in
 * resolve, and the other names are aliases of these.
 */
public class ReportServiceImpl implements ReportService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportServiceImpl.class);
    private static final String PROJECTS = "projects";

    private final EnterpriseService enterpriseService;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final ResolutionManager resolutionManager;
    private final JiraBaseUrls baseUrls;
    private final SearchService searchService;
    private final IssueSearcher issueSearcher;

    public ReportServiceImpl(EnterpriseService enterpriseService, ProjectManager projectManager, VersionManager versionManager,
                             ResolutionManager resolutionManager, JiraBaseUrls baseUrls, SearchService searchService,
                             IssueSearcher issueSearcher) {
        this.enterpriseService = enterpriseService;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.resolutionManager = resolutionManager;
        this.baseUrls = baseUrls;
        this.searchService = searchService;
        this.issueSearcher = issueSearcher;
    }

    @Override
    public boolean isEnterprise() {
        return enterpriseService.isXrayEnterprise();
    }

    @Override
    public boolean isCrossProjectReport() {
        return isEnterprise();
    }

    @Override
    public boolean isMultiProjectEnabled() {
        return isEnterprise();
    }

    @Override
    public boolean isMultiProjectReportEnabled() {
        return isEnterprise();
    }

    @Override
    public boolean isGlobalScope() {
        return isEnterprise();
    }

    @Override
    public boolean isGlobalAccess() {
        return isEnterprise();
    }

    @Override
    public boolean isProjectRestricted() {
        return isEnterprise();
    }

    @Override
    public boolean isProjectFilteringEnabled() {
        return isEnterprise();
    }

    @Override
    public boolean isProjectFilterDisabled() {
        return !isProjectFilteringEnabled();
    }

    @Override
    public Optional<Project> findProject(Long projectId) {
        // A null id returns empty without calling the manager. An id with no project also gives
        // empty, because map turns a null result into empty.
        return Optional.ofNullable(projectId).map(projectManager::getProjectObj);
    }

    @Override
    public Optional<Project> getProject(Long projectId) {
        return findProject(projectId);
    }

    @Override
    public List<Project> findProjects(String searchText) {
        // Null or blank text becomes empty, which every key and name contains, so every project is
        // listed. All projects are loaded and filtered in memory.
        String text = StringUtils.trimToEmpty(searchText);
        return projectManager.getProjectObjects().stream()
                .filter(project -> StringUtils.containsIgnoreCase(project.getKey(), text)
                        || StringUtils.containsIgnoreCase(project.getName(), text))
                .collect(Collectors.toList());
    }

    @Override
    public OperationResult<List<Project>> getProjects(Long projectId, String projects) {
        // Null becomes empty. split drops empty tokens, and trim plus the filter drop blank ones,
        // so " 10000, ,ABC," gives ["10000", "ABC"].
        List<String> references = Stream.of(StringUtils.split(StringUtils.defaultString(projects), ','))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        return resolve(references, projectId);
    }

    @Override
    public OperationResult<List<Project>> getReportProjects(Long projectId, String projects) {
        return getProjects(projectId, projects);
    }

    @Override
    public OperationResult<List<Project>> resolveProjects(long projectId, String projects) {
        return getProjects(projectId, projects);
    }

    @Override
    public OperationResult<List<Project>> getProjects(List<Long> projectIds, Long projectId) {
        // A null list or null ids are skipped. The ids become strings, which resolve reads back as
        // ids through its numeric branch.
        List<String> references = projectIds == null ? Collections.emptyList() : projectIds.stream()
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toList());
        return resolve(references, projectId);
    }

    @Override
    public OperationResult<List<Project>> getProjectsByIds(List<Long> projectIds, Long projectId) {
        return getProjects(projectIds, projectId);
    }

    @Override
    public OperationResult<List<Project>> resolveProjects(List<Long> projectIds, Long projectId) {
        return getProjects(projectIds, projectId);
    }

    @Override
    public OperationResult<List<Project>> getProjects(HttpServletRequest request, Long projectId) {
        // Repeated parameters such as projects=A&projects=B are joined to "A,B", so both forms
        // work. No request or no parameter means the current project.
        String[] values = request == null ? null : request.getParameterValues(PROJECTS);
        return getProjects(projectId, values == null ? null : String.join(",", values));
    }

    @Override
    public OperationResult<List<Project>> getProjectsFromRequest(HttpServletRequest request, Long projectId) {
        return getProjects(request, projectId);
    }

    @Override
    public OperationResult<List<Project>> resolveProjectsFromRequest(HttpServletRequest request, Long projectId) {
        return getProjects(request, projectId);
    }

    private OperationResult<List<Project>> resolve(List<String> references, Long projectId) {
        // Without multi-project support any listed projects are ignored. The current project alone
        // is used, and a null or unknown projectId fails.
        if (!isMultiProjectEnabled() || references.isEmpty()) {
            return findProject(projectId)
                    .map(project -> OperationResult.success(Collections.singletonList(project)))
                    .orElseGet(() -> OperationResult.fail("Project not found: " + projectId));
        }
        List<Project> projects = new ArrayList<>();
        for (String reference : references) {
            // Digit strings of at most 18 digits are read as ids. They always fit in a long, whose
            // maximum has 19 digits, so Long.valueOf cannot overflow. Anything else, including
            // longer numbers, is looked up as a key.
            Project project = StringUtils.isNumeric(reference) && reference.length() < 19
                    ? projectManager.getProjectObj(Long.valueOf(reference))
                    : projectManager.getProjectObjByKey(reference);
            // The first unknown reference fails the whole call, and the projects found before it
            // are dropped.
            if (project == null) {
                return OperationResult.fail("Project not found: " + reference);
            }
            // Keeps the first occurrence of each project in input order, so a project listed twice
            // appears once.
            if (!projects.contains(project)) {
                projects.add(project);
            }
        }
        return OperationResult.success(projects);
    }

    @Override
    public CoverageFilterBean buildCoverageFilter(List<Project> projects, boolean multiProject) {
        CoverageFilterBean filterBean = new CoverageFilterBean();
        // Every resolution of the instance is offered, not only those used in the projects.
        filterBean.setResolutions(resolutionManager.getResolutions().stream()
                .map(resolution -> ReportResolutionJsonBean.shortBean(resolution, baseUrls))
                .collect(Collectors.toList()));
        filterBean.setRequiresExperimentalDialog2(PluginUtil.requiresExperimentalDialog2());
        filterBean.setProjects(projects.stream().map(Project::getKey).collect(Collectors.toList()));
        // With no projects, versions stays null rather than an empty list.
        if (!projects.isEmpty()) {
            // Without multiProject only the first project's versions are offered, even when
            // several projects are passed.
            List<Project> versionProjects = multiProject ? projects : projects.subList(0, 1);
            // Versions are concatenated project by project; equal names from different projects
            // stay separate entries.
            List<Version> versions = versionProjects.stream()
                    .flatMap(project -> versionManager.getVersions(project.getId()).stream())
                    .collect(Collectors.toList());
            filterBean.setVersions(VersionJsonBean.shortBeans(versions, baseUrls));
        }
        return filterBean;
    }

    @Override
    public CoverageFilterBean buildCoverageFilterBean(List<Project> projects, boolean multiProject) {
        return buildCoverageFilter(projects, multiProject);
    }

    @Override
    public OperationResult<List<Long>> execute(ReportServiceRequest request) {
        // The projects come from the request's "projects" parameter, with projectId as the
        // fallback. A failure's message is passed on unchanged.
        OperationResult<List<Project>> projects = getProjects(request.getRequest(), request.getProjectId());
        if (projects.failed()) {
            return OperationResult.fail(projects.getMessage());
        }
        String jql = IssueFilterDialogRequestParserUtil.getFilterValuesFromJql(request.getJql(), projects.get()).getJql();
        // Parsing and searching run as this user; getLoggedInUser gives null for an anonymous
        // request.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (!parseResult.isValid()) {
            // Invalid JQL fails with all parse errors joined by spaces, and no search is run.
            return OperationResult.fail(String.join(" ", parseResult.getErrors().getErrorMessages()));
        }
        try {
            return OperationResult.success(issueSearcher.searchIssueIds(parseResult.getQuery(), user));
        } catch (SearchException e) {
            // The stack trace goes to the log; the caller gets only the exception's message.
            LOG.error("Error searching the report's issues", e);
            return OperationResult.fail(e.getMessage());
        }
    }

    /**
     * What a report runs: the current project, the request (for the selected projects), the
     * filter tab and its JQL.
     */
    public static final class ReportServiceRequest {
        /**
         * The fallback project when the request lists none or multi-project support is off.
         */
        private final Long projectId;
        private final HttpServletRequest request;
        private final FilterTab activeTab;
        private final String jql;

        private ReportServiceRequest(Long projectId, HttpServletRequest request, FilterTab activeTab, String jql) {
            this.projectId = projectId;
            this.request = request;
            this.activeTab = activeTab;
            this.jql = jql;
        }

        public static ReportServiceRequest create(Long projectId, HttpServletRequest request, FilterTab activeTab, String jql) {
            return new ReportServiceRequest(projectId, request, activeTab, jql);
        }

        public Long getProjectId() {
            return projectId;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public FilterTab getActiveTab() {
            return activeTab;
        }

        public String getJql() {
            return jql;
        }
    }
}
