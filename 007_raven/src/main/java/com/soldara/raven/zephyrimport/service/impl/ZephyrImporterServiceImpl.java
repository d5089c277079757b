package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.plugins.importer.external.ExternalProjectUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.service.CycleProvider;
import com.soldara.raven.zephyrimport.service.ExecutionImporterService;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.JdbiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts what a Zephyr import of a project will work on and finds the Test issue types: Raven's
 * own, and the one the Zephyr add-on keeps in its settings.
 */
@RavenComponent
public class ZephyrImporterServiceImpl implements ZephyrImporterService {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrImporterServiceImpl.class);

    private final ProjectManager projectManager;
    private final SearchService searchService;
    private final ConstantsManager constantsManager;
    private final RavenIssueTypeService issueTypeService;
    private final CycleProvider cycleProvider;
    private final ExecutionImporterService executionImporterService;
    private final DAOContext daoContext;
    private final ZephyrSettingsReader settingsReader;

    public ZephyrImporterServiceImpl(final ProjectManager projectManager,
                                     final SearchService searchService,
                                     final ConstantsManager constantsManager,
                                     final RavenIssueTypeService issueTypeService,
                                     final CycleProvider cycleProvider,
                                     final ExecutionImporterService executionImporterService,
                                     final DAOContext daoContext) {
        this.projectManager = projectManager;
        this.searchService = searchService;
        this.constantsManager = constantsManager;
        this.issueTypeService = issueTypeService;
        this.cycleProvider = cycleProvider;
        this.executionImporterService = executionImporterService;
        this.daoContext = daoContext;
        // Built here from the same DAO context rather than injected.
        this.settingsReader = new ZephyrSettingsReader(daoContext);
    }

    /**
     * The tests to import are the Zephyr tests of the project.
     */
    @Override
    public long countTests(final ApplicationUser user, final String projectKey) {
        return countZephyrTests(user, projectKey);
    }

    /**
     * The issues of the Zephyr Test issue type in the project that the user can see; zero when the
     * project or the issue type is unknown or the search fails.
     */
    @Override
    public long countZephyrTests(final ApplicationUser user, final String projectKey) {
        // A blank key skips the lookup and is logged as a project that was not found.
        final Project project = StringUtils.isBlank(projectKey) ? null : projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            logger.error("Project {} not found", projectKey);
            return 0L;
        }
        final Optional<String> zephyrTestIssueTypeId = getZephyrTestIssueTypeId();
        if (!zephyrTestIssueTypeId.isPresent()) {
            logger.error("Zephyr Test issue type not found");
            return 0L;
        }
        // The search runs as the given user, so issues that user cannot see are not counted.
        final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        queryBuilder.where()
                .project(project.getId())
                .and().issueType(zephyrTestIssueTypeId.get());
        try {
            return searchService.searchCount(user, queryBuilder.buildQuery());
        } catch (SearchException e) {
            logger.error("Error counting the Zephyr tests of project {}", projectKey, e);
            return 0L;
        }
    }

    /**
     * One Test Execution per version (and unscheduled), per cycle and per folder of a cycle, as
     * the folder conversion creates them.
     */
    @Override
    public long countTestExecutions(final ImportContext importContext) {
        // All three counts run inside one safeCount call, so a database error in any of them makes
        // the total 0, not a partial sum. For example, 2 version plans, 5 cycles and 3 folders
        // give 10.
        return findProject(importContext)
                .map(project -> safeCount(() -> cycleProvider.countVersionPlans(project.getId())
                        + cycleProvider.countCycles(project.getId())
                        + executionImporterService.countFolderCycleMappings(project.getId())))
                .orElse(0L);
    }

    /**
     * One Test Plan per cycle when cycles are imported, and one per version (and unscheduled) when
     * ad hoc cycles are imported too; none otherwise.
     */
    @Override
    public long countTestPlans(final ImportContext importContext) {
        // Nothing is counted when there is no context or test plans are not imported.
        if (importContext == null || !importContext.isImportTestPlans()) {
            return 0L;
        }
        // For example, 5 cycles and 2 version plans give 7 with ad hoc cycles and 5 without.
        return findProject(importContext)
                .map(project -> safeCount(() -> cycleProvider.countCycles(project.getId())
                        + (importContext.isImportAdHocCycles() ? cycleProvider.countVersionPlans(project.getId()) : 0L)))
                .orElse(0L);
    }

    /**
     * The Raven Test issue type, which the imported tests get and the project must offer.
     */
    @Override
    public Optional<String> getTestIssueTypeId() {
        return getXrayTestIssueTypeId();
    }

    @Override
    public Optional<String> getTestIssueTypes() {
        // Lists the Raven id first, then the Zephyr id, and writes a shared id only once, as in
        // "10001,10002". The result is empty when neither id is found.
        final String ids = Stream.of(getXrayTestIssueTypeId(), getZephyrTestIssueTypeId())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .collect(Collectors.joining(","));
        return Optional.of(ids).filter(StringUtils::isNotBlank);
    }

    @Override
    public Optional<String> getXrayTestIssueTypeId() {
        // A blank id counts as no issue type.
        return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(IssueConstant::getId)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * The issue type id stored in the Zephyr settings, when an issue type with that id exists.
     */
    @Override
    public Optional<String> getZephyrTestIssueTypeId() {
        final Optional<String> storedId = settingsReader.read(ZephyrSettingsReader.TEST_ISSUE_TYPE_KEY);
        if (!storedId.isPresent()) {
            logger.debug("The Zephyr Test issue type is not set");
            return Optional.empty();
        }
        final Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();
        // The stored id must match an existing issue type id exactly. A null list of issue types
        // gives empty.
        final Optional<String> issueTypeId = issueTypes == null ? Optional.empty() : issueTypes.stream()
                .filter(Objects::nonNull)
                .map(IssueConstant::getId)
                .filter(storedId.get()::equals)
                .findFirst();
        if (!issueTypeId.isPresent()) {
            logger.warn("The Zephyr Test issue type {} does not exist", storedId.get());
        }
        return issueTypeId;
    }

    /**
     * A project can take part when it offers the Raven Test issue type, which the Zephyr tests are
     * converted to.
     */
    @Override
    public boolean isImportable(@Nullable final Project project) {
        // Without the Raven Test issue type, or with no issue types at all, the project cannot
        // take part.
        if (project == null || project.getIssueTypes() == null) {
            return false;
        }
        return getXrayTestIssueTypeId()
                .map(testTypeId -> project.getIssueTypes().stream()
                        .filter(Objects::nonNull)
                        .anyMatch(issueType -> testTypeId.equals(issueType.getId())))
                .orElse(false);
    }

    /**
     * The project holds Zephyr data when it has issues of the Zephyr Test issue type or Zephyr
     * cycles.
     */
    @Override
    public boolean hasZephyrData(@Nullable final Project project) {
        if (project == null || project.getId() == null) {
            return false;
        }
        final boolean hasTests = getZephyrTestIssueTypeId()
                .map(issueTypeId -> countIssuesOfType(project.getId(), issueTypeId) > 0)
                .orElse(false);
        // Cycles are counted only when no tests were found, and an error while counting them reads
        // as no cycles.
        return hasTests || safeCount(() -> cycleProvider.countCycles(project.getId())) > 0;
    }

    /**
     * Counts with direct SQL rather than a search, so user permissions are ignored and every issue
     * of the type in the project is counted. Table and column names come from the DAO context,
     * while the values are bound as parameters.
     */
    private int countIssuesOfType(@Nonnull final Long projectId, @Nonnull final String issueTypeId) {
        final StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(*) FROM ").append(daoContext.getIssueTableName())
                .append(" WHERE ").append(daoContext.getColumnName("project")).append(" = ?")
                .append(" AND ").append(daoContext.getColumnName("issuetype")).append(" = ?");
        // A query that returns no row reads as 0.
        return daoContext.executeQuery(sql, rs -> rs.next() ? rs.getInt(1) : 0, 0, projectId, issueTypeId);
    }

    private Optional<Project> findProject(@Nullable final ImportContext importContext) {
        // Empty when the context or its project is missing, or when no project is found for it.
        return Optional.ofNullable(importContext)
                .map(ImportContext::getProject)
                .map(externalProject -> ExternalProjectUtils.getProject(projectManager, externalProject));
    }

    /**
     * Counting reads Zephyr's tables; a database error counts as nothing to import.
     */
    private long safeCount(final LongSupplier count) {
        // Only ActiveObjects and Jdbi errors become 0, and any other exception reaches the caller.
        try {
            return count.getAsLong();
        } catch (ActiveObjectsException | JdbiException e) {
            logger.error("Error counting the Zephyr data", e);
            return 0L;
        }
    }
}
