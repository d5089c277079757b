/*
 * Copies Zephyr defect links for a set of schedule ids into the import staging area in two passes.
 * The first pass handles links attached to whole schedules, and the second handles links attached
 * to individual step results. Each pass counts the matching rows first. It then walks offsets in
 * steps of BATCH_SIZE and fetches one page per offset through PaginationHelper, running one query
 * per IN clause from ActiveObjectsUtil and concatenating their results. A row is kept only when
 * its defect id comes back from JiraIssueDAO. Kept rows are grouped by schedule, and by step
 * result for the second pass, before being handed to ImportStagingArea.
 */
package com.soldara.raven.zephyrimport.stagingarea.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.model.ZephyrScheduleDef;
import com.soldara.raven.zephyrimport.model.ZephyrStepDefect;
import com.soldara.raven.zephyrimport.stagingarea.DefectExtractor;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrDefectExtractorImpl implements DefectExtractor {

    private static final Logger log = LoggerFactory.getLogger(ZephyrDefectExtractorImpl.class);
    /**
     * Step between offsets, and the divisor for the batch count. For example, 250 counted rows
     * gives ceil(2.5) = 3 batches at offsets 0, 100 and 200.
     */
    private static final int BATCH_SIZE = 100;

    private final ActiveObjects activeObjects;
    private final PaginationHelper paginationHelper;
    private final ImportStagingArea stagingArea;
    private final JiraIssueDAO issueDao;

    public ZephyrDefectExtractorImpl(final ActiveObjects activeObjects,
                                     final PaginationHelper paginationHelper,
                                     final ImportStagingArea stagingArea,
                                     final JiraIssueDAO issueDao) {
        this.activeObjects = activeObjects;
        this.paginationHelper = paginationHelper;
        this.stagingArea = stagingArea;
        this.issueDao = issueDao;
    }

    /**
     * Schedule-level defects are staged before step-level defects. Both passes read the same
     * scheduleIds and write under the same projectId argument.
     */
    @Override
    public void extractDefects(final long projectId, final Set<Long> scheduleIds) {
        long ts = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Extracting Defect info for batch of {} Schedules", scheduleIds.size());

        extractScheduleDefects(projectId, scheduleIds);
        extractStepDefects(projectId, scheduleIds);

        log.debug("     ~^~^~^~^ #### Finished extracting Defect info for batch of {} Schedules. Elapsed time in ms : {}",
                  scheduleIds.size(),
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractStepDefects(final long projectId, final Set<Long> scheduleIds) {
        long ts = System.nanoTime();
        log.debug("Extracting Step Defect info...");

        // The count spans every IN-clause query and is taken before the issue filter, so a later
        // page can keep fewer rows than BATCH_SIZE.
        final long stepCount = countStepDefects(scheduleIds);
        final int batchesNeeded = (int) Math.ceil(stepCount / (double) BATCH_SIZE);

        // Offsets are generated lazily and capped by batchesNeeded. A count of 0 gives no batches,
        // so no page query runs.
        IntStream.iterate(0, i -> i + BATCH_SIZE)
                 .limit(batchesNeeded)
                 .forEach(offset -> extractStepDefectBatch(projectId, scheduleIds, offset, stepCount));

        log.debug("Finished extracting Step Defect info. Elapsed time in ms : {}",
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractScheduleDefects(final long projectId, final Set<Long> scheduleIds) {
        long ts = System.nanoTime();
        log.debug("Extracting Schedule Defect info...");

        // Same counting and batching scheme as the step pass, applied to the schedule-defect
        // table.
        final long scheduleCount = countScheduleDefects(scheduleIds);
        final int batchesNeeded = (int) Math.ceil(scheduleCount / (double) BATCH_SIZE);

        IntStream.iterate(0, i -> i + BATCH_SIZE)
                 .limit(batchesNeeded)
                 .forEach(offset -> extractScheduleDefectBatch(projectId, scheduleIds, offset, scheduleCount));

        log.debug("Finished extracting Schedule Defect info. Elapsed time in ms : {}",
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractScheduleDefectBatch(final long projectId,
                                            final Set<Long> scheduleIds,
                                            final int currentOffset,
                                            final long totalRecords) {
        // Offset 0 gives 100 and offset 100 gives 200. The else branch is taken only when the
        // offset has reached the total. The result is what PaginationHelper receives as its
        // pageSize argument.
        final int pageSize = currentOffset < totalRecords ? currentOffset + BATCH_SIZE : (int) totalRecords;

        // Collapses rows into a map from scheduleId to a set of distinct defect ids, so repeated
        // links within the page become one entry. Each schedule seen in this page gets one
        // storeScheduleDefects call. A schedule whose rows span two pages is stored once per page.
        final Map<Long, Set<Long>> scheduleDefectsMap = scheduleDefectPage(scheduleIds, currentOffset, pageSize)
                .collect(Collectors.groupingBy(def -> (long) def.getScheduleId(),
                                               Collectors.mapping(def -> (long) def.getDefectId(),
                                                                  Collectors.toSet())));
        scheduleDefectsMap.forEach((scheduleId, defectSet) -> stagingArea.storeScheduleDefects(projectId, scheduleId,
                                                                                               defectSet));
    }

    private void extractStepDefectBatch(final long projectId,
                                        final Set<Long> scheduleIds,
                                        final int currentOffset,
                                        final long totalRecords) {
        final int pageSize = currentOffset < totalRecords ? currentOffset + BATCH_SIZE : (int) totalRecords;

        // Two-level grouping of scheduleId to stepResultId to distinct defect ids. For example,
        // rows (s1, r5, d9), (s1, r5, d9) and (s1, r6, d2) become {s1: {r5: {d9}, r6: {d2}}}.
        final Map<Long, Map<Long, Set<Long>>> defectsMap =
                stepDefectPage(scheduleIds, currentOffset, pageSize)
                        .collect(Collectors
                                         .groupingBy(defect -> (long) defect.getScheduleId(),
                                                     Collectors.groupingBy(defect -> (long) defect.getStepResultId(),
                                                                         Collectors.mapping(
                                                                                 defect -> (long) defect.getDefectId(),
                                                                                 Collectors.toSet()))));

        defectsMap.forEach((scheduleId, map) -> storeStepDefects(projectId, scheduleId, map));
    }

    /**
     * Issues one storeStepDefects call for each step result of the schedule, passing its set of
     * defect ids.
     */
    private void storeStepDefects(final long projectId, final long scheduleId, final Map<Long, Set<Long>> resultMap) {
        resultMap.forEach((stepResultId, defects) -> stagingArea.storeStepDefects(projectId, scheduleId,
                                                                                   stepResultId,
                                                                                   defects));
    }

    /**
     * Applies the same offset and pageSize to every IN-clause query. A query for which
     * PaginationHelper returns an empty Optional is dropped without logging.
     */
    private Stream<ZephyrScheduleDef> scheduleDefectPage(final Set<Long> scheduleIds, int currentOffset, int pageSize) {
        return buildQueries(ZephyrKeyType.SCHEDULE_DEFECT.getKey(), "SCHEDULE_ID", scheduleIds, true)
                .map(query -> paginationHelper.paginate(query, currentOffset, pageSize))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(query -> filterScheduleDefects(activeObjects.find(ZephyrScheduleDef.class, query)));
    }

    private Stream<ZephyrStepDefect> stepDefectPage(final Set<Long> scheduleIds, int currentOffset, int pageSize) {
        return buildQueries(ZephyrKeyType.STEP_DEFECT.getKey(), "SCHEDULE_ID", scheduleIds, true)
                .map(query -> paginationHelper.paginate(query, currentOffset, pageSize))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(query -> filterStepDefects(activeObjects.find(ZephyrStepDefect.class, query)));
    }

    /**
     * Keeps rows whose defect id is non-null and appears in the set returned by
     * issueDao.findIssueIdsByIds. That lookup runs once per fetched array, with the distinct ids
     * of that array. ArrayUtils.isEmpty is true for both null and empty arrays, which skips the
     * lookup.
     */
    private Stream<ZephyrScheduleDef> filterScheduleDefects(final ZephyrScheduleDef[] defects) {
        if (ArrayUtils.isEmpty(defects)) {
            return Stream.empty();
        }

        final Set<Long> defectIds = Stream.of(defects)
                                          .map(ZephyrScheduleDef::getDefectId)
                                          .filter(Objects::nonNull)
                                          .map(Long::valueOf)
                                          .collect(Collectors.toSet());
        final Set<Long> validIssuesSet = issueDao.findIssueIdsByIds(defectIds);
        // The non-null filter must come before the contains check, because the cast to long
        // unboxes the id and would throw on null.
        return Stream.of(defects)
                     .filter(def -> Objects.nonNull(def.getDefectId()))
                     .filter(def -> validIssuesSet.contains((long) def.getDefectId()));
    }

    /**
     * Same two-step filtering as filterScheduleDefects, applied to step-level defect rows.
     */
    private Stream<ZephyrStepDefect> filterStepDefects(final ZephyrStepDefect[] defects) {
        if (ArrayUtils.isEmpty(defects)) {
            return Stream.empty();
        }

        final Set<Long> defectIds = Stream.of(defects)
                                          .map(ZephyrStepDefect::getDefectId)
                                          .filter(Objects::nonNull)
                                          .map(Long::valueOf)
                                          .collect(Collectors.toSet());
        final Set<Long> validIssuesSet = issueDao.findIssueIdsByIds(defectIds);
        return Stream.of(defects)
                     .filter(defect -> Objects.nonNull(defect.getDefectId()))
                     .filter(defect -> validIssuesSet.contains((long) defect.getDefectId()));
    }

    /**
     * Sums the per-clause counts using unordered queries, since only the total matters. When no
     * queries are built, for example because the EntityManager is unavailable, the result is 0.
     */
    private long countScheduleDefects(final Set<Long> scheduleIds) {
        return buildQueries(ZephyrKeyType.SCHEDULE_DEFECT.getKey(), "SCHEDULE_ID", scheduleIds, false)
                .map(query -> activeObjects.count(ZephyrScheduleDef.class, query))
                .reduce(Integer::sum)
                .orElse(0);
    }

    private long countStepDefects(final Set<Long> scheduleIds) {
        return buildQueries(ZephyrKeyType.STEP_DEFECT.getKey(), "SCHEDULE_ID", scheduleIds, false)
                .map(query -> activeObjects.count(ZephyrStepDefect.class, query))
                .reduce(Integer::sum)
                .orElse(0);
    }

    /**
     * Builds one Query per IN clause generated for the column and ids. The ordered form is used
     * for paging, so every page fetch sees rows in the same sort. A missing EntityManager is
     * logged and yields no queries, which makes both counts 0 and the extraction a no-op.
     */
    private Stream<Query> buildQueries(final String table,
                                       final String column,
                                       final Set<Long> ids,
                                       final boolean ordered) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);

        if (entityManager == null) {
            log.error("Error getting Entity Manager");
            return Stream.empty();
        }

        final DatabaseProvider provider = entityManager.getProvider();

        return ActiveObjectsUtil.generateInClauses(activeObjects, column, ids)
                                .stream()
                                .map(inClause -> buildQuery(table, column, inClause, ordered, provider));
    }

    private Query buildQuery(final String table,
                             final String field,
                             final String inClause,
                             final boolean ordered,
                             final DatabaseProvider provider) {
        Query query = Query.select()
                           .from(table)
                           .where(inClause);
        if (ordered) {
            // Sorts by ID and then by the IN column. processID lets the database provider format
            // both identifiers, which keeps the row order repeatable between page fetches.
            query = query.order(provider.processID("ID") + " asc, " + provider.processID(field) + " asc");
        }
        return query;
    }
}
