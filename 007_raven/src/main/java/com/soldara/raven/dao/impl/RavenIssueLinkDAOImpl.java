package com.soldara.raven.dao.impl;

import com.google.common.collect.Iterables;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.RavenIssueLinkDAO;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.service.RavenIssueLinkType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class RavenIssueLinkDAOImpl implements RavenIssueLinkDAO {

    /**
     * Caps the number of ? placeholders per query. Larger id sets are split into batches and their
     * results merged.
     */
    private static final int IN_BATCH_SIZE = 1_000;

    private final DAOContext daoContext;

    public RavenIssueLinkDAOImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    /**
     * Keyed by source issue id, each holding those of the given destination ids it links to. An
     * empty input gives an immutable empty map without a query.
     */
    @Override
    public Map<Long, Set<Long>> findDestinationIdsByType(Set<Long> destinationIds, RavenIssueLinkType linkType) {
        if (CollectionUtils.isEmpty(destinationIds)) {
            return Collections.emptyMap();
        }
        final String source = daoContext.getColumnName("SOURCE_ISSUE");
        final String target = daoContext.getColumnName("TARGET_ISSUE");
        final Map<Long, Set<Long>> result = new HashMap<>();
        for (List<Long> batch : Iterables.partition(destinationIds, IN_BATCH_SIZE)) {
            StringBuilder query = new StringBuilder("SELECT l.").append(source).append(", l.").append(target)
                    .append(" FROM ").append(daoContext.getTableName(linkType.getEntityClass())).append(" l")
                    .append(" WHERE l.").append(target).append(" IN (")
                    .append(batch.stream().map(id -> "?").collect(Collectors.joining(", "))).append(")");
            // A source can appear in several batches, so its targets are merged instead of
            // replaced.
            daoContext.executeQuery(query, this::readPairs, Collections.<Long, Set<Long>>emptyMap(), batch.toArray())
                    .forEach((key, values) -> result.computeIfAbsent(key, k -> new HashSet<>()).addAll(values));
        }
        return result;
    }

    /**
     * Targets of all given test plans in one set, so a test in two plans appears once.
     */
    @Override
    public Set<Long> getTestIdsFromTestPlans(Collection<Long> testPlanIds) {
        return findDestinationsBySources(testPlanIds, RavenIssueLinkType.TESTPLAN_TEST).values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Runs one query per link type and per batch of 1000 sources. It returns every linked target
     * regardless of type.
     */
    @Override
    public Set<Long> findLinkedIssueIds(List<Long> sourceIssueIds) {
        return Arrays.stream(RavenIssueLinkType.values())
                .map(linkType -> findDestinationsBySources(sourceIssueIds, linkType))
                .flatMap(links -> links.values().stream())
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    private Map<Long, Set<Long>> findDestinationsBySources(Collection<Long> sourceIds, RavenIssueLinkType linkType) {
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }
        final String source = daoContext.getColumnName("SOURCE_ISSUE");
        final String target = daoContext.getColumnName("TARGET_ISSUE");
        final Map<Long, Set<Long>> result = new HashMap<>();
        for (List<Long> batch : Iterables.partition(sourceIds, IN_BATCH_SIZE)) {
            StringBuilder query = new StringBuilder("SELECT l.").append(source).append(", l.").append(target)
                    .append(" FROM ").append(daoContext.getTableName(linkType.getEntityClass())).append(" l")
                    .append(" WHERE l.").append(source).append(" IN (")
                    .append(batch.stream().map(id -> "?").collect(Collectors.joining(", "))).append(")");
            daoContext.executeQuery(query, this::readPairs, Collections.<Long, Set<Long>>emptyMap(), batch.toArray())
                    .forEach((key, values) -> result.computeIfAbsent(key, k -> new HashSet<>()).addAll(values));
        }
        return result;
    }

    private Map<Long, Set<Long>> readPairs(ResultSet rs) throws SQLException {
        Map<Long, Set<Long>> pairs = new HashMap<>();
        while (rs.next()) {
            // One row per link, so a source with several targets collects them all in one set.
            pairs.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getLong(2));
        }
        return pairs;
    }

    private Set<Long> readIds(ResultSet rs) throws SQLException {
        Set<Long> ids = new HashSet<>();
        while (rs.next()) {
            ids.add(rs.getLong(1));
        }
        return ids;
    }

    private StringBuilder unarchivedTargetsQuery(Class<? extends RavenIssueLink> linkTable) {
        // The unarchived targets linked from the source issue given as the first parameter.
        return unarchivedLinkedQuery(linkTable, "TARGET_ISSUE", "SOURCE_ISSUE");
    }

    /**
     * The linked column of the links whose other column is the parameter and whose linked issue is
     * not archived.
     */
    private StringBuilder unarchivedLinkedQuery(Class<? extends RavenIssueLink> linkTable, String linkedColumn,
            String byColumn) {
        final String linked = daoContext.getColumnName(linkedColumn);
        final String archived = daoContext.getJiraColumnName("archived");
        // Issues whose archived column is NULL count as unarchived. The second parameter must be
        // the archived mark "Y", bound after the issue id.
        return new StringBuilder("SELECT l.").append(linked)
                .append(" FROM ").append(daoContext.getTableName(linkTable)).append(" l")
                .append(" JOIN ").append(daoContext.getIssueTableName()).append(" ji ON ji.")
                .append(daoContext.getJiraColumnName("id")).append(" = l.").append(linked)
                .append(" WHERE l.").append(daoContext.getColumnName(byColumn)).append(" = ?")
                .append(" AND (ji.").append(archived).append(" IS NULL OR ji.").append(archived).append(" <> ?)");
    }

    @Override
    public Set<Long> getUnarchivedSourceIds(Long targetIssueId, RavenIssueLinkType linkType) {
        return daoContext.executeQuery(unarchivedLinkedQuery(linkType.getEntityClass(), "SOURCE_ISSUE", "TARGET_ISSUE"),
                this::readIds, Collections.<Long>emptySet(), targetIssueId, "Y");
    }

    @Override
    public Set<Long> getUnarchivedTargetIds(Long sourceIssueId, RavenIssueLinkType linkType) {
        return daoContext.executeQuery(unarchivedTargetsQuery(linkType.getEntityClass()), this::readIds,
                Collections.<Long>emptySet(), sourceIssueId, "Y");
    }

    @Override
    public Set<Long> getUnarchivedPreCondTargetIds(Long sourceIssueId, Integer testVersionId) {
        StringBuilder query = unarchivedTargetsQuery(TestPreCondLink.class);
        List<Object> params = new ArrayList<>();
        params.add(sourceIssueId);
        params.add("Y");
        query.append(" AND l.").append(daoContext.getColumnName("TEST_VERSION_ID"));
        // = NULL never matches in SQL, so a missing version needs IS NULL and binds no parameter.
        if (testVersionId == null) {
            query.append(" IS NULL");
        } else {
            query.append(" = ?");
            // Bound after the issue id and "Y", in the order of the ? marks.
            params.add(testVersionId);
        }
        return daoContext.executeQuery(query, this::readIds, Collections.<Long>emptySet(), params.toArray());
    }

    /**
     * Returns ids of link rows, not of issues, for links from a test plan in projectId to a test
     * in one of projectIds. An empty projectIds gives an empty set without a query.
     */
    @Override
    public Set<Long> getTestPlanLinkIds(Long projectId, Set<Long> projectIds) {
        if (CollectionUtils.isEmpty(projectIds)) {
            return Collections.emptySet();
        }
        final String issueId = daoContext.getJiraColumnName("id");
        final String project = daoContext.getJiraColumnName("project");
        final Set<Long> result = new HashSet<>();
        for (List<Long> batch : Iterables.partition(projectIds, IN_BATCH_SIZE)) {
            StringBuilder query = new StringBuilder("SELECT l.").append(daoContext.getColumnName("ID"))
                    .append(" FROM ").append(daoContext.getTableName(RavenIssueLinkType.TESTPLAN_TEST.getEntityClass())).append(" l")
                    .append(" JOIN ").append(daoContext.getIssueTableName()).append(" tp ON tp.").append(issueId)
                    .append(" = l.").append(daoContext.getColumnName("SOURCE_ISSUE"))
                    .append(" JOIN ").append(daoContext.getIssueTableName()).append(" t ON t.").append(issueId)
                    .append(" = l.").append(daoContext.getColumnName("TARGET_ISSUE"))
                    .append(" WHERE tp.").append(project).append(" = ?")
                    .append(" AND t.").append(project).append(" IN (")
                    .append(batch.stream().map(id -> "?").collect(Collectors.joining(", "))).append(")");
            List<Object> params = new ArrayList<>();
            // projectId fills the first ? and the batch fills the IN list after it.
            params.add(projectId);
            params.addAll(batch);
            result.addAll(daoContext.executeQuery(query, this::readIds, Collections.<Long>emptySet(), params.toArray()));
        }
        return result;
    }
}
