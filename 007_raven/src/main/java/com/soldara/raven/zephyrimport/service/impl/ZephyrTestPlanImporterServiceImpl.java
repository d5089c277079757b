/*
 * Turns a project's ZephyrCycle rows into Test Plan issues and returns a map from ExecutionUtils
 * keys to the created issue ids. migrateTestPlans drives the work. It resolves the Test Plan issue
 * type, a priority value and a version-by-id lookup. It then creates one issue per cycle and, if
 * asked, one ad-hoc plan per version plus one for unscheduled. Each issue is created through
 * createIssue, which sets the logged-in user only around validation and ticks the shared
 * ProgressState once per attempt. When cycles or versions are not migrated, or an issue cannot be
 * created, the map holds the ExecutionMappingKey.FAILED id in place of an issue id.
 */
package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.zephyrimport.constants.LabelDefaults;
import com.soldara.raven.zephyrimport.util.SummaryBuilder;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.model.ZephyrCycle;
import com.soldara.raven.zephyrimport.model.ZephyrTable;
import com.soldara.raven.zephyrimport.service.CycleProvider;
import com.soldara.raven.zephyrimport.service.ImportHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrTestPlanImporterServiceImpl implements CycleProvider {
    private static final Logger logger = LoggerFactory.getLogger(ZephyrTestPlanImporterServiceImpl.class);

    private final ActiveObjects activeObjects;
    private final DAOContext daoContext;
    private final VersionManager versionManager;
    private final IssueService issueService;
    private final LabelService labelService;
    private final ImportHelper importHelper;
    /**
     * Holds no user between calls: createIssue sets the admin only for validation and then resets
     * it to null.
     */
    private final JiraAuthenticationContext authenticationContext;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18n;
    private final UserManager userManager;

    public ZephyrTestPlanImporterServiceImpl(ActiveObjects activeObjects,
                                             DAOContext daoContext,
                                             VersionManager versionManager,
                                             IssueService issueService,
                                             LabelService labelService,
                                             ImportHelper importHelper,
                                             RavenIssueTypeService issueTypeService,
                                             JiraAuthenticationContext authenticationContext,
                                             I18nHelper i18n,
                                             UserManager userManager) {
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
        this.versionManager = versionManager;
        this.issueService = issueService;
        this.labelService = labelService;
        this.importHelper = importHelper;
        this.authenticationContext = authenticationContext;
        this.issueTypeService = issueTypeService;
        this.i18n = i18n;
        this.userManager = userManager;
    }

    /**
     * Counts with a direct SQL COUNT instead of loading entities; a failing query yields 0, as
     * queryCycleCount shows.
     */
    @Override
    public long countCycles(@Nonnull Long projectId) {
        return queryCycleCount(projectId);
    }

    @Override
    public long countVersionPlans(@Nonnull Long projectId) {
        // The extra one is the unscheduled plan that versionStream appends as a null entry, so a
        // project with 3 versions counts 4 plans.
        return 1 + CollectionUtils.size(versionManager.getVersions(projectId, true));
    }

    @Override
    @Nonnull
    public Map<ExecutionUtils, Long> migrateTestPlans(final ApplicationUser admin, final Project project,
                                                     final boolean migrateCycles,
                                                     final boolean migrateVersions,
                                                     ProgressState state,
                                                     final AtomicInteger progress) {
        // The Test Plan issue type must exist and have a non-blank id; without it no issue of any
        // kind is created.
        final Optional<String> optionalIssueTypeId = Optional
                .ofNullable(issueTypeService.getIssueType(RavenIssueType.TESTPLAN))
                .map(IssueConstant::getId)
                .filter(StringUtils::isNotBlank);

        if (!optionalIssueTypeId.isPresent()) {
            logger.error("Xray Test PLan Issue Type not found. Cycles will not be migrated");

            state.addErrorStatistic(i18n.getText("xray-zephyrimport.error.missing-test-plan-issue-type"));
            // Returns an empty map, so callers get no entries at all rather than FAILED
            // placeholders.
            return new HashMap<>();
        }

        state.setStep(i18n.getText("xray-zephyrimport.progress.cycles"));

        // A ConcurrentHashMap rejects null keys and values, so every key and id put here must be
        // non-null. Later putAll calls overwrite equal keys.
        final Map<ExecutionUtils, Long> migratedTestPlans = new ConcurrentHashMap<>();

        // The value found by importHelper.findPrefix becomes the priority id of every cycle issue;
        // when it is absent, no priority is set.
        final String priority = importHelper.findPrefix(project.getKey(), logger).orElse(null);
        // Lookup from version id to Version, used to resolve each cycle's version. Versions with a
        // null id are dropped, since they could not serve as keys.
        final Map<Long, Version> versionByIdMap = versionManager.getAllVersionsForProjects(Collections.singleton(project), true).parallelStream()
                .filter(version-> Objects.nonNull(version.getId()))
                .collect(Collectors.toConcurrentMap(Version::getId, Function.identity()));

        if (migrateCycles) {
            // Cycles are handled one at a time in query order, because the stream built from the
            // ActiveObjects array is sequential.
            cycleStream(project.getId())
                    .map(c -> migrateCycle(admin, c, project.getId(), priority, versionByIdMap, optionalIssueTypeId.get(), state))
                    .forEach(p -> {
                        // Here progress counts only failed cycles; every attempt, failed or not,
                        // already advanced state inside createIssue.
                        if (p.getRight().equals(ExecutionMappingKey.FAILED.longValue())) {
                            progress.getAndIncrement();
                        }
                        migratedTestPlans.put(p.getLeft(), p.getRight());
                    });
            // Version plans are added after the cycles, so a version key equal to a cycle key
            // would replace that cycle's entry.
            if (migrateVersions) {
                migratedTestPlans.putAll(migrateVersionPlans(admin, project.getId(), state, progress, optionalIssueTypeId.get()));
            } else {
                // Without version migration, each version and the unscheduled entry still get a
                // FAILED placeholder.
                migratedTestPlans.putAll(createVersionEntries(project, state));
            }
        } else {
            // No issues are created in this branch; each cycle and version entry is given the
            // FAILED id.
            migratedTestPlans.putAll(createCycleEntries(project, versionByIdMap, state));
            migratedTestPlans.putAll(createVersionEntries(project, state));
        }

        logger.debug("Migrated all {} Test Plans successfully", migratedTestPlans.size());
        return migratedTestPlans;
    }

    /**
     * Streams the project's versions followed by a null entry, which stands for unscheduled.
     */
    @Nonnull
    @Override
    public Stream<Version> versionStream(Long projectId) {
        // A null version list becomes empty, and the stream then holds only the unscheduled null.
        return Stream.concat(
                ObjectUtils.<List<Version>>defaultIfNull(
                        versionManager.getVersions(projectId, true), Collections.emptyList()
                ).stream(),
                Stream.of((Version) null)
        );
    }

    @Nonnull
    @Override
    public Stream<ZephyrCycle> cycleStream(Long project) {
        // activeObjects.find returns an array, which Stream.of spreads into one element per cycle
        // row of the project.
        return Stream.of(activeObjects.find(ZephyrCycle.class, cycleQuery(project)));
    }

    private Map<ExecutionUtils, Long> migrateVersionPlans(ApplicationUser admin, Long projectId, ProgressState state,
                                                         final AtomicInteger progress, String issuetypeId) {
        // Failed creations come back as null and are filtered out. If two versions produce equal
        // keys, the merge function keeps the first plan.
        return versionStream(projectId)
                .map(v-> createVersionPlan(admin, projectId, state, v, progress, issuetypeId))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (l1, l2)-> l1));
    }

    @Nullable
    private Pair<ExecutionUtils, Long> createVersionPlan(ApplicationUser admin, Long projectId, ProgressState state,
                                                        @Nullable Version version, final AtomicInteger progress, String issuetypeId) {
        final IssueInputParameters parameters = issueService.newIssueInputParameters();

        parameters
                .setSummary(versionSummary(version))
                .setProjectId(projectId)
                .setIssueTypeId(issuetypeId)
                .setReporterId(admin.getName());

        // Only a real version sets a fix version; the unscheduled plan gets none.
        Optional.ofNullable(version)
                .map(Version::getId)
                .ifPresent(versionId -> parameters.setFixVersionIds(versionId));
        Pair<ExecutionUtils, Long> create = createIssue(admin, parameters, state)
                .map(IssueService.IssueValidationResult::getIssue)
                .map(issue -> Pair.of(ExecutionUtils.create(version, issue.getSummary()), issue.getId()))
                .orElse(null);
        // progress may be null. When it is given, each failed version plan is counted once.
        if(create == null && progress != null) {
            progress.getAndIncrement();
        }
        // Labels are applied only when the issue was created, using its id from the pair.
        Optional.ofNullable(create).map(Pair::getValue)
                .ifPresent(issueId-> importHelper.applyLabels(admin, issueId, state, labelService, logger));
        return create;
    }

    @Nonnull
    private Pair<ExecutionUtils, Long> migrateCycle(ApplicationUser admin, ZephyrCycle cycle, Long projectId,
                                                   @Nullable String priority,
                                                   Map<Long, Version> versionMap,
                                                   String issuetypeId, ProgressState state) {
        // A cycle whose version id is null, or missing from versionMap, is treated as unscheduled.
        Version version = Optional.ofNullable(cycle.getVersionId())
                .map(versionMap::get)
                .orElse(null);

        final IssueInputParameters parameters = issueService.newIssueInputParameters();

        // The reporter is the cycle's creator only when the stored key resolves to an active user.
        // An unknown or deactivated creator falls back to the admin's name.
        String createdBy = Optional.ofNullable(cycle.getCreatedBy())
                .map(userManager::getUserByKey)
                .filter(ApplicationUser::isActive)
                .map(ApplicationUser::getName)
                .orElseGet(admin::getName);

        parameters
                .setSummary(cycleSummary(cycle, version))
                .setProjectId(projectId)
                .setIssueTypeId(issuetypeId)
                .setReporterId(createdBy)
                .setDescription(StringUtils.defaultString(cycle.getDescription()));

        // Same rule as for version plans: a fix version is set only when the cycle has a resolved
        // version.
        Optional.ofNullable(version)
                .map(Version::getId)
                .ifPresent(versionId -> parameters.setFixVersionIds(versionId));

        Optional.ofNullable(priority).ifPresent(parameters::setPriorityId);

        // Must run before createIssue, because validation reads the custom field values added to
        // parameters.
        setExecutionDates(cycle, parameters);

        Optional<Issue> executionIssue = createIssue(admin, parameters, state)
                .map(IssueService.IssueValidationResult::getIssue);
        executionIssue.map(Issue::getId)
                .ifPresent(issueId-> importHelper.applyLabels(admin, issueId, state, labelService, logger));

        // On failure the key is still returned, with an empty summary and the FAILED id, so
        // migrateTestPlans can count it and keep an entry.
        return executionIssue
                .map(issue -> Pair.of(ExecutionUtils.create(cycle, version, issue.getSummary()), issue.getId()))
                .orElseGet(() -> Pair.of(ExecutionUtils.create(cycle, version, ""), ExecutionMappingKey.FAILED.longValue()));
    }

    /**
     * Each date is written only if the cycle has it and the matching custom field id resolves;
     * otherwise that field stays unset.
     */
    private void setExecutionDates(ZephyrCycle cycle, IssueInputParameters parameters) {
        if (cycle.getStartDate() != null) {
            // The stored value is epoch milliseconds. Going through Timestamp to Date keeps the
            // same instant before it is formatted for the date-time picker.
            Timestamp timestamp = new Timestamp(cycle.getStartDate());
            String startDate = RavenDateFormatter.getInstance().formatDateTimePicker(new Date(timestamp.getTime()));
            CustomFieldUtil.getCustomFieldId(CustomFieldKey.TESTEXEC_START_DATE).ifPresent(startDateId ->
                    parameters.addCustomFieldValue(startDateId, startDate));
        }

        if (cycle.getEndDate() != null) {
            Timestamp timestamp = new Timestamp(cycle.getEndDate());
            String endDate = RavenDateFormatter.getInstance().formatDateTimePicker(new Date(timestamp.getTime()));
            CustomFieldUtil.getCustomFieldId(CustomFieldKey.TESTEXEC_END_DATE).ifPresent(endDateId ->
                    parameters.addCustomFieldValue(endDateId, endDate));
        }
    }

    @Nonnull
    private Optional<IssueService.IssueResult> createIssue(ApplicationUser admin, IssueInputParameters parameters,
                                                           ProgressState state) {
        // Validation runs as the admin, and the context is reset to no user right after it, before
        // importHelper performs the creation.
        authenticationContext.setLoggedInUser(admin);
        IssueService.CreateValidationResult createValidationResult = issueService.validateCreate(admin, parameters);
        authenticationContext.setLoggedInUser(null);
        Optional<IssueService.IssueResult> issueResult = importHelper.createIssue(admin, createValidationResult, issueService, logger);
        // Called once per attempt, successful or not, so the state's task count tracks tries
        // rather than successes.
        state.completeTask();
        return issueResult;
    }

    @Nonnull
    private String cycleSummary(ZephyrCycle cycle, Version version) {
        // The version name falls back to the UNSCHEDULED label. For example, version "2.1" and
        // cycle "Smoke" give "2.1 - Smoke", and a null cycle name gives "2.1 - ", before
        // SummaryBuilder.build.
        String versionName = Optional.ofNullable(version).map(Version::getName).orElse(LabelDefaults.UNSCHEDULED.getValue());
        return SummaryBuilder.build(versionName + " - " +  StringUtils.defaultString(cycle.getName()));
    }

    @Nonnull
    private String versionSummary(@Nullable Version version) {
        // The summary is the version name, or the UNSCHEDULED label, then " - " and the AD_HOC
        // label.
        String versionName = Optional.ofNullable(version).map(Version::getName).orElse(LabelDefaults.UNSCHEDULED.getValue());
        return SummaryBuilder.build(versionName + " - " + LabelDefaults.AD_HOC.getValue());
    }

    @Nonnull
    private Query cycleQuery(Long projectId) {
        // Selects cycle rows by the table's logical key, with the project id bound as a parameter.
        return Query.select()
                .from(ZephyrTable.CYCLE.getKey())
                .where("PROJECT_ID = ?", projectId);
    }

    private long queryCycleCount(Long projectId) {
        // A missing entity manager is raised as ActiveObjectsException, unlike the SQL failures
        // below, which return 0.
        final EntityManager manager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (manager == null) {
            logger.error("Error getting Entity Manager");
            throw new ActiveObjectsException("Error getting Entity Manager");
        }
        final DatabaseProvider provider = manager.getProvider();
        // Table and column names are resolved through daoContext because this raw SQL does not
        // pass through ActiveObjects' own query mapping.
        final String tableName = daoContext.getTableName(ZephyrTable.CYCLE.getKey());
        String query = "SELECT COUNT(*) FROM " + tableName +  " WHERE " + daoContext.getColumnName("PROJECT_ID") + " = " + projectId;
        // The handle and query are closed by try-with-resources. findOnly expects exactly one row,
        // which a COUNT(*) without GROUP BY returns.
        try (Handle h = Jdbi.open(provider.getConnection());
             org.jdbi.v3.core.statement.Query q = h.createQuery(query)) {
            return q.mapTo(Integer.class).findOnly();
        } catch (SQLException | UnableToExecuteStatementException ex) {
            logger.error("Error executing SQL select statement", ex);
            // A failed count reads as zero cycles and is not rethrown.
            return 0;
        }
    }

    @Nonnull
    private Map<ExecutionUtils, Long> createCycleEntries(Project project, Map<Long, Version> versionMap, ProgressState state) {
        // Builds placeholder entries for every cycle without creating issues, resolving versions
        // as migrateCycle does. toConcurrentMap throws IllegalStateException if two cycles yield
        // equal keys.
        Map<ExecutionUtils, Long> testExecutions = cycleStream(project.getId()).parallel()
                .collect(Collectors.toConcurrentMap(c-> ExecutionUtils.create(c, c.getVersionId() != null ? versionMap.get(c.getVersionId()) : null, StringUtils.EMPTY),
                        o -> ExecutionMappingKey.FAILED.longValue()));
        if (state != null) {
            // Advances progress by the number of entries in one call, matching one task per
            // skipped cycle.
            state.completeTask(testExecutions.size());
        }
        return testExecutions;
    }

    @Nonnull
    private Map<ExecutionUtils, Long> createVersionEntries(Project project, ProgressState state) {
        // Includes the null unscheduled entry from versionStream, so 3 versions give 4 placeholder
        // entries.
        Map<ExecutionUtils, Long> testExecutions = versionStream(project.getId()).parallel()
                .collect(Collectors.toConcurrentMap(v-> ExecutionUtils.create(v, StringUtils.EMPTY),
                        o -> ExecutionMappingKey.FAILED.longValue()));
        if (state != null) {
            state.completeTask(testExecutions.size());
        }
        return testExecutions;
    }
}
