package com.soldara.raven.dao.impl;

import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.TestRepositoryDAO;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.rest.api.repository.RepositoryKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TestRepositoryDAOImpl implements TestRepositoryDAO {

    private final DAOContext daoContext;

    public TestRepositoryDAOImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    private String column(String name) {
        return daoContext.getColumnName(name);
    }

    private Set<Long> readIds(ResultSet rs) throws SQLException {
        Set<Long> ids = new HashSet<>();
        while (rs.next()) {
            ids.add(rs.getLong(1));
        }
        return ids;
    }

    private Map<Long, Long> readPairs(ResultSet rs) throws SQLException {
        // LinkedHashMap keeps the row order of the ORDER BY RANK queries. A repeated key keeps its
        // first position but takes the last value.
        Map<Long, Long> pairs = new LinkedHashMap<>();
        while (rs.next()) {
            long key = rs.getLong(1);
            long value = rs.getLong(2);
            // getLong gives 0 for SQL NULL, so wasNull turns a missing second column into null.
            pairs.put(key, rs.wasNull() ? null : value);
        }
        return pairs;
    }

    /**
     * Tests placed more than once within one entity under one folder kind.
     */
    @Override
    public Set<Long> findDuplicatedTestIds(long entityId, Folder.FolderKind kind) {
        StringBuilder query = new StringBuilder("SELECT ").append(column("TEST_ID"))
                .append(" FROM ").append(daoContext.getTableName(Leaf.class))
                .append(" WHERE ").append(column("ENTITY_ID")).append(" = ? AND ").append(column("LEAF_TYPE"))
                .append(" = ? GROUP BY ").append(column("TEST_ID")).append(" HAVING COUNT(*) > 1");
        return daoContext.executeQuery(query, this::readIds, Collections.<Long>emptySet(), entityId, kind.name());
    }

    @Override
    public Set<Long> findLeafTestIds(RepositoryKey key) {
        StringBuilder query = new StringBuilder("SELECT DISTINCT ").append(column("TEST_ID"))
                .append(" FROM ").append(daoContext.getTableName(Leaf.class))
                .append(" WHERE ").append(column("ENTITY_ID")).append(" = ? AND ").append(column("LEAF_TYPE"))
                .append(" = ?");
        return daoContext.executeQuery(query, this::readIds, Collections.<Long>emptySet(), key.getId(),
                key.getType().getFolderKind().name());
    }

    private Set<Long> findEntityIds(Folder.FolderKind kind) {
        StringBuilder query = new StringBuilder("SELECT DISTINCT ").append(column("ENTITY_ID"))
                .append(" FROM ").append(daoContext.getTableName(Folder.class))
                .append(" WHERE ").append(column("FOLDER_TYPE")).append(" = ?")
                .append(" UNION SELECT DISTINCT ").append(column("ENTITY_ID"))
                .append(" FROM ").append(daoContext.getTableName(Leaf.class))
                .append(" WHERE ").append(column("LEAF_TYPE")).append(" = ?");
        // UNION already drops duplicates across the two tables. The kind is bound twice, once for
        // each SELECT.
        return daoContext.executeQuery(query, this::readIds, Collections.<Long>emptySet(), kind.name(), kind.name());
    }

    @Override
    public Set<Long> findProjectIds() {
        return findEntityIds(Folder.FolderKind.TEST);
    }

    @Override
    public Set<Long> findTestPlanIds() {
        return findEntityIds(Folder.FolderKind.TESTPLAN);
    }

    /**
     * Folder ids of the plan in rank order, each mapped to its PARENT_ID, or null where that is
     * NULL.
     */
    @Override
    public Map<Long, Long> findTests(long testPlanId) {
        StringBuilder query = new StringBuilder("SELECT ").append(column("ID")).append(", ")
                .append(column("PARENT_ID"))
                .append(" FROM ").append(daoContext.getTableName(Folder.class))
                .append(" WHERE ").append(column("ENTITY_ID")).append(" = ? AND ").append(column("FOLDER_TYPE"))
                .append(" = ? ORDER BY ").append(column("RANK"));
        return daoContext.executeQuery(query, this::readPairs, Collections.<Long, Long>emptyMap(), testPlanId,
                Folder.FolderKind.TESTPLAN.name());
    }

    /**
     * Test ids of the plan in rank order, each mapped to its folder id or null. A test in several
     * rows keeps only the last row's folder.
     */
    @Override
    public Map<Long, Long> findTestSets(long testPlanId) {
        StringBuilder query = new StringBuilder("SELECT ").append(column("TEST_ID")).append(", ")
                .append(column("FOLDER_ID"))
                .append(" FROM ").append(daoContext.getTableName(Leaf.class))
                .append(" WHERE ").append(column("ENTITY_ID")).append(" = ? AND ").append(column("LEAF_TYPE"))
                .append(" = ? ORDER BY ").append(column("RANK"));
        return daoContext.executeQuery(query, this::readPairs, Collections.<Long, Long>emptyMap(), testPlanId,
                Folder.FolderKind.TESTPLAN.name());
    }
}
