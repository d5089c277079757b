package com.soldara.raven.zephyrimport.stagingarea.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.NumberUtils;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.UnarchivedLinks;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ScheduleMappingBean;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.model.ZephyrSchedule;
import com.soldara.raven.zephyrimport.query.ZephyrWhereClauseBuilder;
import com.soldara.raven.zephyrimport.stagingarea.DefectExtractor;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.IssueLinker;
import com.soldara.raven.zephyrimport.stagingarea.ScheduleExtractor;
import com.soldara.raven.zephyrimport.stagingarea.StepResultExtractor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrScheduleExtractorImpl implements ScheduleExtractor {

    /**
     * Rows per page when reading schedules. The same value also sets how many pages are read for
     * each mapping key.
     */
    private static final int BATCH_SIZE = 100;
    private static final Logger log = LoggerFactory.getLogger(ZephyrScheduleExtractorImpl.class);

    private final ActiveObjects activeObjects;
    private final PaginationHelper paginationHelper;
    private final ImportStagingArea stagingArea;
    private final IssueLinker issueScheduleLinker;
    private final StepResultExtractor stepResultExtractor;
    private final DefectExtractor defectExtractor;
    private final IssueManager issueManager;

    public ZephyrScheduleExtractorImpl(final ActiveObjects activeObjects,
                                       final PaginationHelper paginationHelper,
                                       final ImportStagingArea stagingArea,
                                       final IssueLinker issueScheduleLinker,
                                       final StepResultExtractor stepResultExtractor,
                                       final DefectExtractor defectExtractor,
                                       final IssueManager issueManager) {
        this.activeObjects = activeObjects;
        this.paginationHelper = paginationHelper;
        this.stagingArea = stagingArea;
        this.issueScheduleLinker = issueScheduleLinker;
        this.stepResultExtractor = stepResultExtractor;
        this.defectExtractor = defectExtractor;
        this.issueManager = issueManager;
    }

    /**
     * Counts every schedule row of the project, without the version, cycle, folder or issue-range
     * filters used during extraction. Returns 0 when no EntityManager is available.
     */
    @Override
    public long countSchedules(final long projectId) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            log.error("Error getting Entity Manager");
            return 0L;
        }
        final Query query = Query.select()
                                 .from(ZephyrKeyType.SCHEDULE.getKey())
                                 .where("PROJECT_ID = ?", projectId);
        return activeObjects.count(ZephyrSchedule.class, query);
    }

    /**
     * Passes the ImportContext straight through as the UnarchivedLinks argument of
     * extractSchedules.
     */
    @Override
    public void stageSchedules(final ImportContext importContext,
                               final Map<ExecutionMappingKey, Long> executionsByKey,
                               final List<Long> issueIds) {
        // The import context carries the status mappings of the import.
        extractSchedules(importContext, executionsByKey, issueIds);
    }

    @Override
    public void extractSchedules(final UnarchivedLinks links,
                                 final Map<ExecutionMappingKey, Long> executionsByKey,
                                 final List<Long> issueIds) {
        long ts = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Extracting Schedule info for batch of {} Test Issues", issueIds.size());

        // Each map entry is processed on its own, in the map's iteration order. The same issueIds
        // list bounds the query for every entry.
        executionsByKey.forEach((row, executionId) -> extractSchedulesForExecution(links, row, issueIds, executionId));

        log.debug("     ~^~^~^~^ #### Finished extracting Schedule info for batch of {} Test Issues. Elapsed time in ms : {}",
                  issueIds.size(),
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractSchedulesForExecution(final UnarchivedLinks links,
                                              final ExecutionMappingKey row,
                                              final List<Long> issueIds,
                                              final Long executionId) {
        long ts = System.nanoTime();
        long projectId = row.getProjectId();
        // Absent version, cycle or folder ids fall back to ExecutionMappingKey.DEFAULT_VALUE
        // before they reach the count query and the log line.
        long versionId = row.getVersionId().orElse(ExecutionMappingKey.DEFAULT_VALUE.longValue());
        int cycleId = row.getCycleId().orElse(ExecutionMappingKey.DEFAULT_VALUE);
        int folderId = row.getFolderId().orElse(ExecutionMappingKey.DEFAULT_VALUE);

        log.debug("Extracting schedule info into temp storage, for batch of {} Test Issues. "
                  + "The current structure is: [Project {}; Version {}; Cycle {}; Folder {}] -> Test Exec {}",
                  issueIds.size(), projectId, versionId, cycleId, folderId, executionId);

        // The row count is taken once per key and fixes how many pages are read. For example, 230
        // rows gives 3 pages at offsets 0, 100 and 200.
        final long scheduleCount = countScheduleRows(projectId, versionId, cycleId, folderId, issueIds);

        final int batchesNeeded = (int) Math.ceil(scheduleCount / (double) BATCH_SIZE);

        IntStream.iterate(0, i -> i + BATCH_SIZE)
                 .limit(batchesNeeded)
                 .forEach(offset -> extractSchedulePage(links, row, executionId, issueIds, offset, scheduleCount));

        log.debug("Finished extracting Schedule info for batch of {} Test Issues. "
                  + "The current structure is: [Project {}; Version {}; Cycle {}; Folder {}] -> Test Exec {}. Elapsed time in ms : {}",
                  issueIds.size(), projectId, versionId, cycleId, folderId, executionId,
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractSchedulePage(final UnarchivedLinks links,
                                     final ExecutionMappingKey row,
                                     final Long executionId,
                                     final List<Long> issueIds,
                                     final int currentOffset,
                                     final long totalRecords) {
        // Same pageSize formula as the other extractors. For 230 rows, offset 0 gives 100, offset
        // 100 gives 200 and offset 200 gives 300.
        final int pageSize = currentOffset < totalRecords ? currentOffset + BATCH_SIZE : (int) totalRecords;

        // Derives the same defaults as extractSchedulesForExecution, so the page query uses the
        // same filter values as the count that sized the loop.
        final List<ZephyrSchedule> schedules =
                fetchSchedulePage(row.getProjectId(),
                                  row.getVersionId().orElse(ExecutionMappingKey.DEFAULT_VALUE.longValue()),
                                  row.getCycleId().orElse(ExecutionMappingKey.DEFAULT_VALUE),
                                  row.getFolderId().orElse(ExecutionMappingKey.DEFAULT_VALUE),
                                  issueIds,
                                  currentOffset,
                                  pageSize);

        //Store schedule in staging area
        filterSchedules(schedules)
                .map(schedule -> buildMapping(links, schedule, executionId))
                .forEach(stagingArea::storeSchedule);

        // Built from every fetched schedule, including ones that filterSchedules drops. These ids
        // drive defect, step-result and attachment extraction for this page.
        final Set<Long> scheduleIds = schedules.stream()
                                               .map(ZephyrSchedule::getID)
                                               .map(Integer::longValue)
                                               .collect(Collectors.toSet());

        //Extract defects for Schedule to staging area
        defectExtractor.extractDefects(executionId, scheduleIds);

        //Extract step-results for Schedule to staging area
        stepResultExtractor.extractStepResults(links, row.getProjectId(), executionId, scheduleIds);

        //Link defects and schedules to the Test Execution issue
        final MutableIssue issue = this.issueManager.getIssueObject(executionId);
        // Both attachment calls receive the same page of schedule ids and the issue object loaded
        // for executionId.
        issueScheduleLinker.extractStepResultAttachments(scheduleIds, issue);
        issueScheduleLinker.extractExecutionAttachments(scheduleIds, issue);

        //Sort out the Zephyr schedule links in the staging area
        filterSchedules(schedules).map(schedule -> Pair.of(schedule.getID(), schedule.getIssueId()))
                                  .filter(pair -> pair.getRight() != null)
                                  .forEach(pair -> stagingArea.linkScheduleToIssue(pair.getLeft(), pair.getRight()));
    }

    /**
     * Keeps non-null schedules whose issue id and own id both pass NumberUtils.isBiggerThanZero.
     * It is applied twice per page, once when storing mappings and once when linking schedules to
     * issues.
     */
    private Stream<ZephyrSchedule> filterSchedules(final List<ZephyrSchedule> schedules) {
        return schedules.stream()
                        .filter(Objects::nonNull)
                        .filter(schedule -> NumberUtils.isBiggerThanZero(schedule.getIssueId()))
                        .filter(schedule -> NumberUtils.isBiggerThanZero(schedule.getID()));
    }

    /**
     * Reads one page of schedules that match the key's structure and the issue-id range, ordered
     * by ORDER_ID so that consecutive offsets walk a stable sequence. A missing EntityManager or
     * an empty Optional from PaginationHelper is logged and yields an empty list.
     */
    private List<ZephyrSchedule> fetchSchedulePage(final long projectId,
                                                   final long versionId,
                                                   final int cycleId,
                                                   final int folderId,
                                                   final Collection<Long> issueIds,
                                                   final int offset,
                                                   final int pageSize) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            log.error("Error getting Entity Manager");
            return Collections.emptyList();
        }
        final DatabaseProvider provider = entityManager.getProvider();
        final Query query = Query.select()
                                 .from(ZephyrKeyType.SCHEDULE.getKey())
                                 .where(buildWhereClause(entityManager, projectId, versionId, cycleId, folderId,
                                                         issueIds),
                                        ZephyrWhereClauseBuilder.parameters(projectId, versionId, cycleId, folderId))
                                 .order(provider.processID("ORDER_ID") + " asc");

        return paginationHelper.paginate(query, offset, pageSize).map(p -> Arrays.asList(activeObjects.find(ZephyrSchedule.class, p))).orElseGet(() -> {
            log.error("Error getting Scheduler query partition");
            return Collections.emptyList();
        });
    }

    /**
     * Uses the same where clause and bound parameters as fetchSchedulePage but skips ordering, so
     * the count covers the rows that the page reads walk through. Returns 0 when no EntityManager
     * is available.
     */
    private long countScheduleRows(final long projectId,
                                   final long versionId,
                                   final int cycleId,
                                   final int folderId,
                                   final Collection<Long> issueIds) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            log.error("Error getting Entity Manager");
            return 0L;
        }
        final Query query = Query.select()
                                 .from(ZephyrKeyType.SCHEDULE.getKey())
                                 .where(buildWhereClause(entityManager, projectId, versionId, cycleId, folderId,
                                                         issueIds),
                                        ZephyrWhereClauseBuilder.parameters(projectId, versionId, cycleId, folderId));
        return activeObjects.count(ZephyrSchedule.class, query);
    }

    /**
     * Appends an issue-id range to the clause built by ZephyrWhereClauseBuilder. The range covers
     * everything from the minimum to the maximum id, so issues lying between the requested ids
     * also match. For example, issueIds [10, 42, 17] gives ISSUE_ID <= 42 AND ISSUE_ID >= 10.
     * Collections.max and min throw NoSuchElementException on an empty list, so callers must pass
     * at least one issue id.
     */
    private String buildWhereClause(EntityManager em,
                                    final long projectId,
                                    final long versionId,
                                    final int cycleId,
                                    final int folderId,
                                    final Collection<Long> issueIds) {
        DatabaseProvider provider = em.getProvider();

        final String basicWhereClause =
                ZephyrWhereClauseBuilder.build(provider, projectId, versionId, cycleId, folderId);

        final String range = provider.processID("ISSUE_ID")
                             + " <= " + Collections.max(issueIds) + " AND "
                             + provider.processID("ISSUE_ID")
                             + " >= " + Collections.min(issueIds);

        return basicWhereClause + " AND " + range;

    }

    /**
     * Maps a Zephyr schedule to a ScheduleMappingBean owned by the Test Execution with id
     * executionId, keeping the schedule's id and its ORDER_ID as rank.
     */
    private ScheduleMappingBean buildMapping(final UnarchivedLinks links,
                                             final ZephyrSchedule schedule,
                                             final long executionId) {

        final int ravenStatus = resolveStatus(links, schedule);
        // executedOn is turned into a Date only when present, so a never-executed schedule gets a
        // null finish date.
        final Date executedOn = schedule.getExecutedOn() == null ? null : new Date(schedule.getExecutedOn());
        // A null creation date falls back to the current time. The created and started dates both
        // use this same value.
        final Date dateStarted = schedule.getDateCreated() == null ? new Date() : schedule.getDateCreated();

        return ScheduleMappingBean.createBuilder(schedule.getIssueId(), executionId)
                .withId(schedule.getID())
                .withRank(schedule.getOrderId())
                .withStatus(ravenStatus)
                .withAssignee(schedule.getAssignedTo())
                .withUser(schedule.getExecutedBy())
                .withComment(schedule.getComment())
                .withCreatedDate(dateStarted)
                .withStartedDate(dateStarted)
                .withFinishDate(executedOn)
                .build();
    }

    private int resolveStatus(final UnarchivedLinks links, final ZephyrSchedule schedule) {
        String statusStr = schedule.getStatus();
        if (StringUtils.isBlank(statusStr)) {
            return NativeTestRunStatus.TODO.getId();
        }
        try {
            long statusId = Long.parseLong(statusStr);
            return links.getScheduleStatuses().getOrDefault(statusId, (long) NativeTestRunStatus.TODO.getId())
                        .intValue();
        } catch (Exception e) {
            log.warn("Error parsing zephyr schedule status '{}', defaulting to TODO", statusStr, e);
            return NativeTestRunStatus.TODO.getId();
        }
    }

}
