package com.soldara.raven.zephyrimport.stagingarea.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.zephyrimport.UnarchivedLinks;
import com.soldara.raven.zephyrimport.bean.TestStepResultMappingBean;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.model.ZephyrStepResult;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.StepResultExtractor;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ZephyrStepResultExtractorImpl implements StepResultExtractor {

    private static final Logger log = LoggerFactory.getLogger(ZephyrStepResultExtractorImpl.class);
    private static final int BATCH_SIZE = 100;

    private final ActiveObjects activeObjects;
    private final PaginationHelper paginationHelper;
    private final ImportStagingArea stagingArea;

    public ZephyrStepResultExtractorImpl(final ActiveObjects activeObjects, final PaginationHelper paginationHelper,
                                         final ImportStagingArea stagingArea) {
        this.activeObjects = activeObjects;
        this.paginationHelper = paginationHelper;
        this.stagingArea = stagingArea;
    }

    /**
     * projectId only narrows the queries. Stored results are keyed by executionId and by each
     * row's schedule id and step id.
     */
    @Override
    public void extractStepResults(@Nonnull final UnarchivedLinks links,
                                   final long projectId,
                                   final long executionId,
                                   final Set<Long> scheduleIds) {
        long ts = System.nanoTime();
        log.debug("     ~^~^~^~^ #### Extracting Step Results info for batch of {} Schedules", scheduleIds.size());

        // The count covers every matching row before the null filters in stepResultPage, so a page
        // can store fewer rows than BATCH_SIZE.
        final long stepCount = countStepResults(projectId, scheduleIds);
        final int batchesNeeded = (int) Math.ceil(stepCount / (double) BATCH_SIZE);

        // Offsets run 0, 100, 200 and so on, up to batchesNeeded entries. A count of 0 means no
        // page is fetched.
        IntStream.iterate(0, i -> i + BATCH_SIZE)
                 .limit(batchesNeeded)
                 .forEach(offset -> extractStepResultBatch(links, projectId, executionId, scheduleIds, offset,
                                                           stepCount));

        log.debug("     ~^~^~^~^ #### Finished extracting Step Results info for batch of {} Schedules. Elapsed time "
                  + "in ms : {}",
                  scheduleIds.size(),
                  TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ts));
    }

    private void extractStepResultBatch(@Nonnull final UnarchivedLinks links,
                                        final long projectId,
                                        final long executionId,
                                        final Set<Long> scheduleIds,
                                        final int offset,
                                        final long stepCount) {

        // Same pageSize formula as the other extractors: for 150 rows, offset 0 gives 100 and
        // offset 100 gives 200.
        final int pageSize = offset < stepCount ? offset + BATCH_SIZE : (int) stepCount;
        // Each pair keeps the source row next to its bean, so the store call can read the schedule
        // and step ids, which are not set on the bean.
        stepResultPage(projectId, scheduleIds, offset, pageSize)
                .map(result -> toMapping(links, result))
                .forEach(pair -> stagingArea.storeStepResult(executionId,
                                                             pair.getLeft().getScheduleId(),
                                                             pair.getLeft().getStepId(),
                                                             pair.getRight()));
    }

    /**
     * Every IN-clause query is paginated with the same offset and size, and empty Optionals from
     * PaginationHelper are dropped.
     */
    private Stream<ZephyrStepResult> stepResultPage(final long projectId,
                                                    final Set<Long> scheduleIds,
                                                    final int currentOffset,
                                                    final int pageSize) {
        return buildQueries(projectId, scheduleIds, true)
                .map(query -> paginationHelper.paginate(query, currentOffset, pageSize))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(query -> Stream.of(activeObjects.find(ZephyrStepResult.class, query)))
                .filter(result -> result.getScheduleId() != null)
                .filter(result -> result.getStepId() != null);
    }

    /**
     * Sums the per-clause counts using unordered queries. Gives 0 when no queries are built.
     */
    private long countStepResults(final long projectId, final Set<Long> scheduleIds) {
        return buildQueries(projectId, scheduleIds, false)
                .map(query -> activeObjects.count(ZephyrStepResult.class, query))
                .reduce(Integer::sum)
                .orElse(0);
    }

    /**
     * Builds one Query per IN clause over SCHEDULE_ID. A missing EntityManager is logged and gives
     * no queries, so nothing is counted or staged.
     */
    private Stream<Query> buildQueries(final long projectId,
                                       final Set<Long> ids,
                                       final boolean ordered) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);

        if (entityManager == null) {
            log.error("Error getting Entity Manager");
            return Stream.empty();
        }

        final DatabaseProvider provider = entityManager.getProvider();

        return ActiveObjectsUtil.generateInClauses(activeObjects, "SCHEDULE_ID", ids)
                                .stream()
                                .map(inClause -> buildQuery(projectId, inClause, ordered, provider));
    }

    private Query buildQuery(final long projectId, final String inClause, final boolean ordered,
                             final DatabaseProvider provider) {

        // projectId is a long, so it is appended directly as a numeric literal and joined with AND
        // to the IN clause.
        final String projectWhereClause = provider.processID("PROJECT_ID") + " = " + projectId;

        Query query = Query.select()
                           .from(ZephyrKeyType.STEP_RESULT.getKey())
                           .where(inClause + " AND " + projectWhereClause);
        if (ordered) {
            // Ordering by ID and then SCHEDULE_ID keeps the row order repeatable across page
            // fetches.
            query = query.order(provider.processID("ID") + " asc, " + provider
                    .processID("SCHEDULE_ID") + " asc");
        }
        return query;
    }

    private Pair<ZephyrStepResult,TestStepResultMappingBean>
    toMapping(@Nonnull final UnarchivedLinks links, ZephyrStepResult result) {
        int status = resolveStatus(links, result);
        return Pair.of(result,
                TestStepResultMappingBean.builder()
                        .withComment(result.getComment())
                        .withStatus(status)
                        .withId((long) result.getID())
                        .build());
    }

    private int resolveStatus(final UnarchivedLinks links, final ZephyrStepResult result) {
        String statusStr = result.getStatus();
        if (StringUtils.isBlank(statusStr)) {
            return NativeTestStepStatus.TODO.getId();
        }
        try {
            long statusId = Long.parseLong(statusStr);
            return links.getStepStatuses().getOrDefault(statusId, (long) NativeTestStepStatus.TODO.getId()).intValue();
        } catch (Exception e) {
            log.warn("Error parsing zephyr step status '{}', defaulting to TODO", statusStr, e);
            return NativeTestStepStatus.TODO.getId();
        }
    }
}
