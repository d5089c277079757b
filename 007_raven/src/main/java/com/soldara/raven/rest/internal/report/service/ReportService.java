package com.soldara.raven.rest.internal.report.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.impl.ReportServiceImpl;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the projects a report covers and tells whether reports may span several projects (an
 * Enterprise feature).
 */
@RavenComponent
public interface ReportService {

    /**
     * Every other capability check in ReportServiceImpl returns this flag or its inverse, so they
     * all switch together.
     */
    boolean isEnterprise();

    /**
     * True when a report may cover several projects; the report then keeps user-wide preferences
     * and is not restricted to the current project.
     */
    boolean isCrossProjectReport();

    boolean isMultiProjectEnabled();

    boolean isMultiProjectReportEnabled();

    boolean isGlobalScope();

    boolean isGlobalAccess();

    boolean isProjectRestricted();

    boolean isProjectFilteringEnabled();

    /**
     * The inverse of isProjectFilteringEnabled.
     */
    boolean isProjectFilterDisabled();

    /**
     * Empty for a null id or an unknown project; getProject makes the same call.
     */
    Optional<Project> findProject(Long projectId);

    Optional<Project> getProject(Long projectId);

    /**
     * Projects whose key or name contains the text, ignoring case.
     */
    List<Project> findProjects(String searchText);

    /**
     * The report's projects: the listed projects (comma separated ids or keys) when reports may
     * span projects and some are listed, else the current project. Fails when a project is missing.
     */
    OperationResult<List<Project>> getProjects(Long projectId, String projects);

    /**
     * Same as getProjects(Long, String).
     */
    OperationResult<List<Project>> getReportProjects(Long projectId, String projects);

    /**
     * Same as getProjects(Long, String), but the primitive id cannot be null.
     */
    OperationResult<List<Project>> resolveProjects(long projectId, String projects);

    /**
     * As {@link #getProjects(Long, String)}, with the projects given by id.
     */
    OperationResult<List<Project>> getProjects(List<Long> projectIds, Long projectId);

    /**
     * Same as getProjects(List, Long).
     */
    OperationResult<List<Project>> getProjectsByIds(List<Long> projectIds, Long projectId);

    /**
     * Same as getProjects(List, Long).
     */
    OperationResult<List<Project>> resolveProjects(List<Long> projectIds, Long projectId);

    /**
     * As {@link #getProjects(Long, String)}, with the projects read from the request's "projects"
     * parameter.
     */
    OperationResult<List<Project>> getProjects(HttpServletRequest request, Long projectId);

    /**
     * Same as getProjects(HttpServletRequest, Long).
     */
    OperationResult<List<Project>> getProjectsFromRequest(HttpServletRequest request, Long projectId);

    /**
     * Same as getProjects(HttpServletRequest, Long).
     */
    OperationResult<List<Project>> resolveProjectsFromRequest(HttpServletRequest request, Long projectId);

    /**
     * The filter dialog values for the projects; with multiProject the versions of all of them,
     * else of the first.
     */
    CoverageFilterBean buildCoverageFilter(List<Project> projects, boolean multiProject);

    /**
     * Same as buildCoverageFilter.
     */
    CoverageFilterBean buildCoverageFilterBean(List<Project> projects, boolean multiProject);

    /**
     * The ids of the issues the report's JQL finds within the report's projects.
     */
    OperationResult<List<Long>> execute(ReportServiceImpl.ReportServiceRequest request);
}
