package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.model.TestRunStatusValue;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;

public class TestRunStatusRepositoryImpl implements TestRunStatusRepository {

    /**
     * Condition shared by the lookups and deletes of one test's rows; it binds the issue ID.
     */
    private static final String BY_ISSUE = "ISSUE_ID = ?";

    private static final Gson GSON = new Gson();

    private final ActiveObjects activeObjects;

    public TestRunStatusRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TestStatusCustomFieldValue> findByIssueId(Long issueId) {
        // Rows come ordered by ID, so when a test has several rows the oldest one is read, which
        // is the same row that save keeps.
        return findEntities(issueId).stream().findFirst().map(this::toValue);
    }

    @Override
    public TestStatusCustomFieldValue save(Long issueId, TestStatusCustomFieldValue value) {
        // One value per test: an older row is replaced rather than kept beside the new one.
        List<TestRunStatusValue> existing = findEntities(issueId);
        TestRunStatusValue entity;
        if (existing.isEmpty()) {
            // No row yet: the row is created with its issue ID, and its columns are filled in
            // below.
            entity = activeObjects.create(TestRunStatusValue.class, new DBParam("ISSUE_ID", issueId));
        } else {
            entity = existing.get(0);
            // The oldest row is reused, and any later rows are deleted so that later lookups see
            // one value.
            existing.stream().skip(1).forEach(activeObjects::delete);
        }
        // Statuses are stored as JSON text; toValue reads them back as a StatusResultBundle array.
        entity.setStatuses(GSON.toJson(value.getStatuses()));
        entity.setTimestamp(value.getTimestamp());
        entity.save();
        // Read back from the saved row, so the caller gets the stored form rather than the
        // argument.
        return toValue(entity);
    }

    @Override
    public void deleteByIssueId(Long issueId) {
        activeObjects.deleteWithSQL(TestRunStatusValue.class, BY_ISSUE, issueId);
    }

    @Override
    public void deleteAll() {
        // deleteWithSQL takes a condition; this one matches every row with a positive ID.
        activeObjects.deleteWithSQL(TestRunStatusValue.class, "ID > ?", 0);
    }

    @Override
    public void forEachStatusValue(List<Long> issueIds, Consumer<TestStatusCustomFieldValue> consumer) {
        // A null or empty list returns at once, with no query and no call to the consumer.
        if (CollectionUtils.isEmpty(issueIds)) {
            return;
        }
        // Each batch binds one parameter per ID, so Oracle batches are held to its IN-list limit.
        // For example, if the size were 1,000, then 2,500 IDs would run as three queries of 1,000,
        // 1,000 and 500.
        int batchSize = ActiveObjectsUtil.isOracle() ? ActiveObjectsUtil.ORACLE_MAX_IN : ActiveObjectsUtil.PARAMS_BATCH_SIZE;
        for (List<Long> batch : Lists.partition(issueIds, batchSize)) {
            String placeholders = String.join(", ", Collections.nCopies(batch.size(), "?"));
            // The query has no ORDER BY, so values reach the consumer in database order, not in
            // issueIds order.
            Arrays.stream(activeObjects.find(TestRunStatusValue.class,
                    Query.select().where("ISSUE_ID IN (" + placeholders + ")", batch.toArray())))
                    .map(this::toValue)
                    .forEach(consumer);
        }
    }

    private List<TestRunStatusValue> findEntities(Long issueId) {
        return Arrays.asList(activeObjects.find(TestRunStatusValue.class,
                Query.select().where(BY_ISSUE, issueId).order("ID ASC")));
    }

    private TestStatusCustomFieldValue toValue(TestRunStatusValue entity) {
        // A null statuses column reads as an empty array, so the value never holds null statuses.
        StatusResultBundle[] statuses = Optional.ofNullable(entity.getStatuses())
                .map(json -> GSON.fromJson(json, StatusResultBundle[].class))
                .orElseGet(() -> new StatusResultBundle[0]);
        Long timestamp = entity.getTimestamp();
        // A null timestamp uses the two-argument constructor, leaving the timestamp to whatever
        // that constructor sets.
        return timestamp == null
                ? new TestStatusCustomFieldValue(entity.getIssueId(), statuses)
                : new TestStatusCustomFieldValue(entity.getIssueId(), statuses, timestamp);
    }
}
