package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.gh.SprintServiceWrapper;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.zephyrimport.constants.LabelDefaults;
import com.soldara.raven.zephyrimport.util.SummaryBuilder;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.MappingKeyBuilder;
import com.soldara.raven.zephyrimport.model.ZephyrCycle;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.service.CycleProvider;
import com.soldara.raven.zephyrimport.service.ExecutionImporterService;
import com.soldara.raven.zephyrimport.service.ImportHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrTestExecutionImporterServiceImpl implements ExecutionImporterService {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrTestExecutionImporterServiceImpl.class);

    private final ActiveObjects activeObjects;
    private final DAOContext daoContext;
    private final VersionManager versionManager;
    private final ImportHelper testExecutionHelper;
    private final CycleProvider cycleProvider;
    private final JiraAuthenticationContext authenticationContext;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkService issueLinkService;
    private final IssueLinkManager issueLinkManager;
    private final LabelService labelService;
    private final IssueService issueService;
    private final I18nHelper i18nHelper;

    public ZephyrTestExecutionImporterServiceImpl(final ActiveObjects activeObjects,
        final DAOContext daoContext, final VersionManager versionManager,
        final ImportHelper testExecutionHelper, final CycleProvider cycleProvider,
        final JiraAuthenticationContext authenticationContext,
        final RavenIssueTypeService issueTypeService, final RavenIssueLinkService issueLinkService,
        final IssueLinkManager issueLinkManager, final LabelService labelService,
        final IssueService issueService,
        final I18nHelper i18nHelper) {
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
        this.versionManager = versionManager;
        this.testExecutionHelper = testExecutionHelper;
        this.cycleProvider = cycleProvider;
        this.authenticationContext = authenticationContext;
        this.issueTypeService = issueTypeService;
        this.issueLinkService = issueLinkService;
        this.issueLinkManager = issueLinkManager;
        this.labelService = labelService;
        this.issueService = issueService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public long countFolderCycleMappings(@Nonnull Long projectId) {
        final DatabaseProvider dbProvider = getDatabaseProvider();
        final String tableName = this.daoContext
            .getTableName(ZephyrKeyType.FOLDER_CYCLE_MAPPING.getKey());

        final String sql = new StringBuilder()
            .append("SELECT COUNT(*) FROM ") //query
            .append(tableName) //table name
            .append(" WHERE ") //filter
            .append(daoContext.getColumnName("PROJECT_ID")) //column name
            .append(" = ") //equals operator
            .append(projectId) //project ID
            .toString(); //return the SQL query

        try (final Handle h = Jdbi.open(dbProvider.getConnection());
            final Query q = h.createQuery(sql)) {
            // COUNT(*) is read as an Integer and widened to the long return type.
            return q.mapTo(Integer.class).findOnly();
        } catch (SQLException se) {
            logger.error("Error executing SQL select statement", se);
            // The SQLException is logged here and replaced by an ActiveObjectsException, so
            // callers see the same exception type as when the entity manager is missing.
            throw new ActiveObjectsException("Error getting Entity Manager");
        }
    }

    @Override
    @Nonnull
    public Map<ExecutionMappingKey, Long> importTestExecutions(final ApplicationUser reporter,
        final Project project, final Map<ExecutionUtils, Long> executions,
        final ProgressState progressState, final AtomicInteger previousCount) {

        //get all execution labels
        final Map<ExecutionMappingKey, String> executionLabelsToTestExecutions = buildExecutionLabels(
            project);
        // The label count is taken before any issue is created, so the number stored in
        // previousCount below is the number of labels that got no Test Execution. For example, 10
        // labels with 8 created stores 2.
        final int executionsBeforeImport = executionLabelsToTestExecutions.size();

        //index the executions by their mapping key
        final Map<MappingKeyBuilder, ExecutionUtils> executionsByKey = executions.entrySet().stream()
            .parallel()
            .collect(Collectors
                .toConcurrentMap(e -> MappingKeyBuilder.from(e.getKey()).build(), Map.Entry::getKey));

        //create a test execution for every execution label
        final Map<ExecutionMappingKey, Long> executionKeysToIds = createTestExecutions(
            executionLabelsToTestExecutions, project, reporter, executionsByKey, progressState);

        //store how many labels didn't get a test execution
        previousCount.set(executionsBeforeImport - executionKeysToIds.size());

        //link the created test executions to their test plans
        linkTestExecutionsToPlans(executionKeysToIds, executions);

        return executionKeysToIds;
    }

    /**
     * Link all created Test executions to their respective Test plan
     */
    private void linkTestExecutionsToPlans(final Map<ExecutionMappingKey, Long> testExecutions,
        final Map<ExecutionUtils, Long> plans) {

        //do not proceed if linking is disabled
        if (!issueLinkManager.isLinkingEnabled()) {
            logger.debug("Linking is disabled, ignoring Test Executions <-> Test Plan links");
            return;
        }

        //index the plan IDs by their mapping key
        final Map<MappingKeyBuilder, Long> planIdsByKey = plans
            .entrySet()
            .stream()
            .parallel()
            .filter(e -> e != null && e.getValue() > 0)
            .collect(Collectors
                .toConcurrentMap(e -> MappingKeyBuilder.from(e.getKey()).build(), Map.Entry::getValue));

        // The double negation returns when the map is empty. Plans without a positive ID were
        // dropped above, so with no such plans nothing is linked.
        if (!MapUtils.isNotEmpty(planIdsByKey)) {
            logger.debug("No Test Execution <-> test Plan links to create");
            return;
        }

        //pair every test execution ID with the ID of its test plan
        final Stream<Pair<Long, Long>> executionPlanIdPairs = testExecutions
            .entrySet()
            .stream()
            .parallel()
            .map(e -> {
                //now, create a key to associate with the plans key to see if we have one linked to
                // the current Test <-> Plan mapping.
                final MappingKeyBuilder planKey = MappingKeyBuilder.builder()
                    .cycleId(e.getKey().getCycleId().orElse(null))
                    .versionId(e.getKey().getVersionId().orElse(null))
                    .build();

                //now, get the corresponding plan key and make a pair with the Test Execution ID and Plan ID
                return planIdsByKey.containsKey(planKey)
                    ? Pair.of(e.getValue(), planIdsByKey.get(planKey))
                    : null;
            })
            //drop the test executions without a test plan
            .filter(Objects::nonNull);

        //link every pair and log the outcome
        if (executionPlanIdPairs
            .allMatch(p -> issueLinkService.hasLink(p.getLeft(), p.getRight()))) {
            // This is reached only if every paired execution and plan passes hasLink. An empty
            // pair stream also counts as all matched, and the stream is consumed here.
            logger.debug("All Test Execution <-> test Plan links created successfully");
        } else {
            logger.error("There was errors creating Test Execution <-> test Plan links");
        }
    }

    private Map<ExecutionMappingKey, Long> createTestExecutions(
        final Map<ExecutionMappingKey, String> labels,
        final Project project, final ApplicationUser currentUser,
        final Map<MappingKeyBuilder, ExecutionUtils> executions,
        final ProgressState progressState) {

        //create a sprint service wrapper
        final SprintServiceWrapper sprintServiceWrapper = new SprintServiceWrapper();

        //find the priority once for all test executions
        final String priorityId = testExecutionHelper
            .findPriorityId(project.getKey(), logger)
            .orElse(null);

        // Labels are processed sequentially, one issue per label. The label map's keys are unique,
        // so toMap cannot hit a duplicate key. A label with no matching execution still gets an
        // issue, just without a fix version or cycle fields.
        return labels
            .entrySet()
            .stream()
            .map(e -> {

                //create a key to find the corresponding mapping in the executions map
                final MappingKeyBuilder executionKey = MappingKeyBuilder.builder()
                    .cycleId(e.getKey().getCycleId().orElse(null))
                    .versionId(e.getKey().getVersionId().orElse(null))
                    .build();

                //create the test execution
                return createTestExecution(e.getKey(), e.getValue(), project, currentUser,
                    executions.get(executionKey), priorityId, progressState,
                    sprintServiceWrapper)
                    //and return a pair of test execution mapping key and Test execution (issue) ID
                    .map(id -> Pair.of(e.getKey(), id))
                    //if the test execution wasn't created, return null, it will be filtered later
                    .orElse(null);
            })
            //filter all null pairs (test executions that were not created)
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    private Optional<Long> createTestExecution(
        final ExecutionMappingKey mappingKey, final String issueSummary, final Project project,
        final ApplicationUser currentUser, @Nullable final ExecutionUtils execution,
        @Nullable final String priorityId, final ProgressState progressState,
        final SprintServiceWrapper service) {

        //get the Test Execution issue type
        final String issueTypeId = Optional
            .ofNullable(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION))
            .map(IssueConstant::getId)
            .orElse(null);

        // This returns before completeTask is called, so a missing issue type leaves progress
        // unadvanced for this label.
        if (issueTypeId == null) {
            logger.error("Couldn't obtain the Xray Test Execution issue type ID");
            return Optional.empty();
        }

        final IssueInputParameters inputParameters = issueService.newIssueInputParameters()
            //set the summary
            .setSummary(SummaryBuilder.build(issueSummary))
            .setProjectId(project.getId())
            .setIssueTypeId(issueTypeId)
            .setReporterId(currentUser.getName());

        //set priority
        Optional.ofNullable(priorityId).ifPresent(inputParameters::setPriorityId);

        //set fix version
        Optional.ofNullable(execution)
            .map(ExecutionUtils::getVersion)
            .map(Version::getId)
            .ifPresent(inputParameters::setFixVersionIds);

        //set additional fields if they were specified
        if (execution != null && !execution.isAdHoc() && execution.getCycle() != null) {
            // Custom fields come from the cycle, so ad hoc executions and executions without a
            // cycle skip them.
            addCustomFieldValues(execution, inputParameters);
        }

        //login the current user
        authenticationContext.setLoggedInUser(currentUser);

        //validate the issue creation
        final IssueService.CreateValidationResult result = issueService
            .validateCreate(currentUser, inputParameters);

        //logout the current user
        authenticationContext.setLoggedInUser(null);

        //convert to an issue result
        final Optional<Issue> issue = Optional
            .ofNullable(toIssueResult(currentUser, result))
            .map(IssueService.IssueResult::getIssue);

        //add the label on the execution
        issue
            .map(Issue::getId)
            .ifPresent(id -> testExecutionHelper.addLabel(currentUser, id, progressState,
                labelService, logger));

        //add the issue on the appropriate sprint
        if (!mappingKey.isFolderMapping() && execution != null && !execution.isAdHoc() && issue.isPresent()) {
            // A non-folder mapping takes its sprint from the Zephyr cycle. A folder mapping takes
            // it from the sprint ID stored on the mapping key. Nothing is added to a sprint when
            // the issue was not created.
            Optional.ofNullable(execution.getCycle())
                .map(ZephyrCycle::getSprintID)
                .ifPresent(id -> service.addIssuesToSprint(currentUser, id,
                    Collections.singleton(issue.get())));
        } else if (mappingKey.isFolderMapping() && issue.isPresent()) {
            mappingKey.getSprintId().ifPresent(
                id -> service.addIssuesToSprint(currentUser, id, Collections.singleton(issue.get())));
        }

        // completeTask below runs whether or not the issue was created, so each label advances
        // progress once.
        if (issue.isPresent()) {
            logger.debug("Test Execution created (key: {}, id: {})", issue.get().getKey(),
                issue.get().getId());
        } else {
            logger.error("Failed to create Test Execution");
        }

        //mark progress as complete
        progressState.completeTask();

        return issue.map(Issue::getId);
    }

    private void addCustomFieldValues(@Nonnull final ExecutionUtils testExecution,
        @Nonnull final IssueInputParameters parameters) {

        final ZephyrCycle cycle = testExecution.getCycle();

        //add the build in the revision field
        if (StringUtils.isNotBlank(cycle.getBuild())) {
            CustomFieldUtil
                .getCustomFieldId(CustomFieldKey.TESTEXEC_REVISION)
                .ifPresent(id -> parameters
                    .addCustomFieldValue(id, cycle.getBuild()));
        }

        //add the environment field
        if (StringUtils.isNotBlank(cycle.getEnvironment())) {
            // Spaces become underscores before the value is stored, e.g. "Staging EU" becomes
            // "Staging_EU".
            final String environment = cycle.getEnvironment().replace(' ', '_');
            CustomFieldUtil
                .getCustomFieldId(CustomFieldKey.TEST_ENVIRONMENTS)
                .ifPresent(id -> parameters
                    .addCustomFieldValue(id, environment));
        }

        //add start date if it is set
        if (cycle.getStartDate() != null) {
            // The start date is treated as epoch milliseconds and formatted for the date-time
            // picker field.
            final Timestamp startDateTimestamp = new Timestamp(cycle.getStartDate().longValue());
            final String formattedStartDate = RavenDateFormatter
                .getInstance().formatDateTimePicker(new Date(startDateTimestamp.getTime()));
            CustomFieldUtil
                .getCustomFieldId(CustomFieldKey.TESTEXEC_START_DATE)
                .ifPresent(id -> parameters
                    .addCustomFieldValue(id, formattedStartDate));
        }

        //add end date if it is set
        if (cycle.getEndDate() != null) {
            // The end date is converted the same way as the start date.
            final Timestamp endDateTimestamp = new Timestamp(cycle.getEndDate().longValue());
            final String formattedEndDate = RavenDateFormatter
                .getInstance().formatDateTimePicker(new Date(endDateTimestamp.getTime()));
            CustomFieldUtil
                .getCustomFieldId(CustomFieldKey.TESTEXEC_END_DATE)
                .ifPresent(id -> parameters.addCustomFieldValue(id, formattedEndDate));
        }

        //add description if it is not blank
        Optional.ofNullable(cycle.getDescription())
            .filter(StringUtils::isNotBlank)
            .ifPresent(parameters::setDescription);
    }

    private IssueService.IssueResult toIssueResult(final ApplicationUser currentUser,
        final IssueService.CreateValidationResult createValidationResult) {
        return testExecutionHelper
            .createIssue(currentUser, createValidationResult, issueService, logger)
            .orElse(null);
    }

    private Map<ExecutionMappingKey, String> buildExecutionLabels(final Project project) {

        //versions will be used for filling out the version names on the ExecutionMappingKey instances
        final Map<Long, String> versionsById = getVersionNames(project.getId());
        final Set<ZephyrCycle> cycles = cycleProvider
            .cycleStream(project.getId())
            .collect(Collectors.toSet());

        //generate a label for every version in the project
        final Stream<Map<ExecutionMappingKey, String>> versionLabels = cycleProvider
            .versionStream(project.getId())
            .parallel()
            .map(version -> this.buildVersionMapping(project.getId(), version));

        //generate a label for every cycle
        final Stream<Map<ExecutionMappingKey, String>> cycleLabels = cycles
            .stream()
            .parallel()
            .map(cycle -> this.buildCycleMapping(project.getId(), cycle, versionsById));

        //generate a label for every entry in the folder list
        final Stream<Map<ExecutionMappingKey, String>> folderLabels = Stream
            .of(this.loadFolderMappings(project.getId(), versionsById, indexCyclesById(cycles)));

        // The version, cycle and folder label streams are merged into one concurrent map. When two
        // streams yield the same key, the merge function keeps whichever value was inserted first.
        // The parallel concurrent collection does not fix which stream that is.
        return Stream.of(versionLabels, cycleLabels, folderLabels)
            .reduce(Stream::concat)
            .orElseGet(Stream::empty)
            .parallel()
            //filter empty maps
            .filter(MapUtils::isNotEmpty)
            .map(Map::entrySet)
            //change stream to an entry<Key, String> entry stream
            .flatMap(Collection::stream)
            //map to a concurrent map and when keys are duplicated keep the existing entry
            .collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue,
                (ov, nv) -> ov));
    }

    @Nonnull
    private Map<Integer, String> indexCyclesById(final Collection<ZephyrCycle> cycles) {
        // Collectors.toMap throws IllegalStateException on a repeated cycle ID and
        // NullPointerException on a null name.
        return cycles.stream()
            .collect(Collectors.toMap(ZephyrCycle::getID, ZephyrCycle::getName));
    }

    @Nonnull
    private Map<Long, String> getVersionNames(final Long projectId) {
        // The true flag includes archived versions, so their names still resolve in labels.
        return versionManager.getVersions(projectId, true).stream()
            .collect(Collectors.toMap(Version::getId, Version::getName));
    }

    @Nonnull
    private Map<ExecutionMappingKey, String> loadFolderMappings(final Long projectId, final Map<Long, String> versionsById,
        final Map<Integer, String> cyclesById) {
        final DatabaseProvider dbProvider = getDatabaseProvider();
        final String tableName = this.daoContext
            .getTableName(ZephyrKeyType.FOLDER_CYCLE_MAPPING.getKey());
        final String folderTableName = this.daoContext
            .getTableName(ZephyrKeyType.FOLDER.getKey());

        //we need to do inner join because we do not want to get mappings without folders
        final String sql = new StringBuilder()
            .append("SELECT ") //query
            .append("f.").append(daoContext.getColumnName("ID")) //select folder id
            .append(", f.").append(daoContext.getColumnName("NAME")) //select folder name
            .append(", m.").append(daoContext.getColumnName("CYCLE_ID")) //select cycle id
            .append(", m.").append(daoContext.getColumnName("VERSION_ID")) //select version id
            .append(", m.").append(daoContext.getColumnName("SPRINT_ID")) //select sprint id
            .append(" FROM ") //from statement
            .append(tableName).append(" m") //table name and alias
            .append(" INNER JOIN ") //join type statement
            .append(folderTableName).append(" f") //folder table name and alias
            .append(" ON ") //join on statement
            .append("f.").append(daoContext.getColumnName("ID")) //folder ID column
            .append(" = ") //equals operator
            .append("m.").append(daoContext.getColumnName("FOLDER_ID")) //relationship column to the mapping table
            .append(" WHERE ") //filter
            .append("m.").append(daoContext.getColumnName("PROJECT_ID")) //filter the ones that are from the current project
            .append(" = ") //equals operator
            .append(projectId) //project ID
            .toString(); //return the SQL query

        try (final Handle h = Jdbi.open(dbProvider.getConnection());
            final Query q = h.createQuery(sql)) {
            // list() reads every row before the handle is closed by try-with-resources. Rows
            // rejected by mapFolderRow are skipped rather than failing the whole load.
            return q
                //map to an optional mapping label
                .map((rs, ctx) -> mapFolderRow(rs, projectId, versionsById, cyclesById))
                .list()
                .stream()
                //filter out absent optional
                .filter(Optional::isPresent)
                .map(Optional::get)
                //collect to a map
                .collect(Collectors
                    .toMap(MappingLabel::getMappingKey, MappingLabel::getLabel));
        } catch (SQLException se) {
            logger.error("Error executing SQL select statement", se);
            // A query failure yields no folder labels, but version and cycle labels are still
            // built.
            return Collections.emptyMap();
        }
    }

    /**
     * getInt and getLong return 0 for SQL NULL, so wasNull is checked after each read to keep NULL
     * distinct from a real 0. Columns are read by position in the select order: folder ID, folder
     * name, cycle ID, version ID, sprint ID.
     */
    Optional<MappingLabel> mapFolderRow(final ResultSet rs, final Long projectId,
        final Map<Long, String> versionsById, final Map<Integer, String> cyclesById) throws SQLException {
        //get folder ID
        Integer folderId = rs.getInt(1);
        if (rs.wasNull()) {
            folderId = null;
        }

        //get folder name
        String folderName = rs.getString(2);
        if (rs.wasNull()) {
            folderName = null;
        }

        //get cycle ID
        Integer cycleId = rs.getInt(3);
        if (rs.wasNull()) {
            cycleId = null;
        }

        //get version ID
        Long versionId = rs.getLong(4);
        if (rs.wasNull()) {
            versionId = null;
        }

        //get sprint ID
        Long sprintId = rs.getLong(5);
        if (rs.wasNull()) {
            sprintId = null;
        }

        // Folder ID, folder name and cycle ID are required. Version and sprint may be null: a null
        // version falls back to the unscheduled label, and a null sprint leaves the key without
        // one.
        if (folderId != null && folderName != null && cycleId != null) {
            // A cycle ID missing from cyclesById gives a null name, which buildExecutionLabel
            // replaces with the ad hoc label.
            final String label = buildExecutionLabel(folderName, cyclesById.get(cycleId),
                versionsById.get(versionId));
            final ExecutionMappingKey mappingKey = ExecutionMappingKey.builder(projectId)
                .cycleId(cycleId)
                .versionId(versionId)
                .folderId(folderId)
                .sprintId(sprintId)
                .folderMapping()
                .build();
            return Optional.of(new MappingLabel(mappingKey, label));
        } else {
            logger.error("Found an invalid folder mapping entry: {}, {}, {}, {}, {}", folderId,
                folderName, cycleId, versionId, sprintId);
            return Optional.empty();
        }
    }

    @Nonnull
    private String buildExecutionLabel(final String folderName, final String cycleName, final String versionName) {

        //the labels will be like:
        //unscheduled - ad hoc - folderName execution
        //versionName - ad hoc - folderName execution
        //versionName - cycleName - folderName execution
        //unscheduled - cycleName - folderName execution
        final String version = Optional.ofNullable(versionName)
            .orElse(LabelDefaults.UNSCHEDULED.getLabel());
        final String cycle = Optional.ofNullable(cycleName)
            .orElse(LabelDefaults.AD_HOC.getLabel());
        // The label reads, for example, "v1.0 - Regression - Smoke execution", with the last word
        // taken from the i18n key.
        return version + " - " + cycle + " - " + folderName + " " + this.i18nHelper
            .getText("common.label.execution");
    }

    @Nonnull
    private Map<ExecutionMappingKey, String> buildVersionMapping(final long projectId, @Nullable final Version version) {

        // A null version yields a key with no version ID and the unscheduled label, which covers
        // ad hoc executions outside any version.
        final Long versionId = Optional.ofNullable(version)
            .map(Version::getId)
            .orElse(null);
        final String versionName = Optional.ofNullable(version)
            .map(Version::getName)
            .orElse(LabelDefaults.UNSCHEDULED.getLabel());
        //the labels will be like:
        //unscheduled - ad hoc execution
        //versionName - ad hoc execution
        final String label = versionName + " - " + LabelDefaults.AD_HOC.getLabel() + " " + this.i18nHelper
            .getText("common.label.execution");

        final ExecutionMappingKey mappingKey = ExecutionMappingKey.builder(projectId)
            .versionId(versionId)
            .build();

        final Map<ExecutionMappingKey, String> mapping = new HashMap<>();
        mapping.put(mappingKey, label);

        return mapping;
    }

    @Nonnull
    private Map<ExecutionMappingKey, String> buildCycleMapping(final long projectId, @Nullable final ZephyrCycle cycle,
        final Map<Long, String> versionsById) {

        //convert the version ID to a version name or the unscheduled label
        final String versionName = Optional.ofNullable(cycle)
            .map(ZephyrCycle::getVersionId)
            .map(versionsById::get)
            .orElse(LabelDefaults.UNSCHEDULED.getLabel());
        //get cycle name or the ad hoc label
        final String cycleName = Optional.ofNullable(cycle)
            .map(ZephyrCycle::getName)
            .orElse(LabelDefaults.AD_HOC.getLabel());
        //the labels will be like:
        //unscheduled - cycleName execution
        //versionName - cycleName execution
        final String label = versionName + " - " + cycleName + " " + this.i18nHelper
            .getText("common.label.execution");

        //get cycle and version IDs
        final Integer cycleId = Optional.ofNullable(cycle)
            .map(ZephyrCycle::getID)
            .orElse(null);
        // The key uses the raw version ID even when its name was not found, so the key still
        // matches executions by ID.
        final Long versionId = Optional.ofNullable(cycle)
            .map(ZephyrCycle::getVersionId)
            .orElse(null);

        final ExecutionMappingKey mappingKey = ExecutionMappingKey.builder(projectId)
            .versionId(versionId)
            .cycleId(cycleId)
            .build();

        final Map<ExecutionMappingKey, String> mapping = new HashMap<>();
        mapping.put(mappingKey, label);

        return mapping;
    }

    private DatabaseProvider getDatabaseProvider() {
        //get the entity manager and it's database provider
        final EntityManager em = ActiveObjectsUtil.getEntityManager(activeObjects);
        // Without an entity manager there is no JDBC connection for the raw queries, so this fails
        // fast.
        if (em == null) {
            logger.error("Error getting Entity Manager");
            throw new ActiveObjectsException("Error getting Entity Manager");
        }
        return em.getProvider();
    }

    /**
     * This pairs a folder mapping key with its label so query rows can be collected into a map.
     */
    class MappingLabel {

        private ExecutionMappingKey mappingKey;
        private String label;

        MappingLabel(ExecutionMappingKey mappingKey, String label) {
            this.mappingKey = mappingKey;
            this.label = label;
        }

        ExecutionMappingKey getMappingKey() {
            return mappingKey;
        }

        String getLabel() {
            return label;
        }

    }
}
