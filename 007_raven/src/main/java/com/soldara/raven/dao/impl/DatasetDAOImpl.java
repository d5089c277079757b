/*
 * Looks up parameter (dataset) rows with SQL text assembled from table and column names that
 * DAOContext resolves, and hands each query to DAOContext.executeQuery with a row reader that
 * turns the ResultSet into a set. findDatasetsByIds splits the id collection into chunks, runs one
 * query per chunk through queryDatasetsBatch and merges the results. The other two public methods
 * find parameter ids whose owning entity no longer matches a row: TEST parameters with no matching
 * issue id, and TEST_TP parameters with no matching test plan link id. Each row reader logs an
 * SQLException and returns an empty set, discarding rows it had already read.
 */
package com.soldara.raven.dao.impl;

import com.google.common.collect.Iterables;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.DatasetDAO;
import com.soldara.raven.dao.ResultSetHelper;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetDAOImpl implements DatasetDAO {

	private static final Logger log = LoggerFactory.getLogger(DatasetDAOImpl.class);
	
	private final DAOContext daoContext;

	public DatasetDAOImpl(DAOContext daoContext) {
		this.daoContext = daoContext;
	}

	@Override
	public Set<DatasetKey> findDatasetsByIds(Collection<Long> ids, DatasetEntityType entityType) {
        // query in batches of 10000 ids
        final Iterable<List<Long>> idsPartitions = Iterables.partition(ids, 10000);
        // Chunks are queried one after another on a sequential stream and merged into one set, so
        // equal keys from different chunks collapse; for example 25000 ids give chunks of 10000,
        // 10000 and 5000, so three queries run.
        return StreamSupport.stream(idsPartitions.spliterator(), false)
                .map(idsPartition -> queryDatasetsBatch(idsPartition, entityType))
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
	}

	private Set<DatasetKey> queryDatasetsBatch(Collection<Long> ids, DatasetEntityType entityType) {
		// Null or empty input returns an empty set without building or running a query, since an
		// empty IN clause would not be usable.
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptySet();
		}
		StringBuilder query = new StringBuilder();

		// The suffix is appended directly after the entity table name in the FROM clause below.
		final String aoSuffix = daoContext.getTableSuffix();
        final String paramTableName = daoContext.getEntityTableName(ParamDBBean.class);
        final String entityIdField = daoContext.getColumnName("ENTITY_ID");
		final String entityTypeField = daoContext.getColumnName("PARAM_ENTITY_TYPE");
		final String subEntityIdField = daoContext.getColumnName("SUB_ENTITY_ID");

		// Only entity id and sub-entity id are selected; the entity type is used only as a filter,
		// compared against the enum constant's name as a quoted literal.
		query.append("SELECT p.").append(entityIdField).append(" , p.").append(subEntityIdField)
				.append(" FROM ")
				.append(paramTableName)
				.append(aoSuffix)
				.append(" p where ")
				.append(daoContext.buildIdInClause("p." + entityIdField, ids))
				.append(" and ")
				.append("p." + entityTypeField)
				.append(" = '").append(entityType.name()).append("'");

		// The entity type is passed on to mapDatasets because the query does not return it and
		// every DatasetKey needs it.
		return daoContext.executeQuery(query, rs -> mapDatasets(rs, entityType), Collections.emptySet());
	}

	@Override
	public Set<Integer> findTestParamIdsWithoutIssue() {
		StringBuilder queryBuilder = new StringBuilder();

		String paramTableName = daoContext.getEntityTableName(ParamDBBean.class);

		String jiraissueTable = daoContext.getTableName("jiraissue");

		// LEFT JOIN with the IS NULL test keeps only TEST parameter rows whose ENTITY_ID matches
		// no id in the issue table.
		queryBuilder.append("SELECT PARAM.").append(daoContext.getColumnName("ID"))
				.append(" FROM ")
				.append(paramTableName)
				.append(" PARAM ")
				.append("LEFT JOIN ").append(jiraissueTable)
				.append(" JI ON PARAM.").append(daoContext.getColumnName("ENTITY_ID"))
				.append(" = JI.").append(daoContext.getColumnName("id"))
				.append(" WHERE ")
				.append(daoContext.buildInClause(daoContext.getColumnName("PARAM_ENTITY_TYPE"), Collections.singletonList("'" + DatasetEntityType.TEST.name() + "'")))
				.append(" AND ")
				.append("JI.").append(daoContext.getColumnName("id"))
				.append(" is null");

		return daoContext.executeQuery(queryBuilder, this::readIds, Collections.emptySet());
	}

	@Override
	public Set<Integer> findTestPlanParamIdsWithoutLink() {
		StringBuilder queryBuilder = new StringBuilder();

		String paramTableName = daoContext.getEntityTableName(ParamDBBean.class);
		String tpTestlinkTable = daoContext.getEntityTableName(TestPlanTestLink.class);

		// Same pattern as the issue query: TEST_TP parameter rows survive only when no test plan
		// link row has an ID equal to their ENTITY_ID.
		queryBuilder.append("SELECT PARAM.").append(daoContext.getColumnName("ID")) //PARAM.ID
				.append(" FROM ")
				.append(paramTableName)
				.append(" PARAM ")
				.append("LEFT JOIN ")
				.append(tpTestlinkTable)
				.append(" TPLINK ON PARAM.").append(daoContext.getColumnName("ENTITY_ID"))
				.append(" = TPLINK." + daoContext.getColumnName("ID"))
				.append(" WHERE ")
				.append(daoContext.buildInClause(daoContext.getColumnName("PARAM_ENTITY_TYPE"), Collections.singletonList("'" + DatasetEntityType.TEST_TP.name() + "'")))
				.append(" AND ")
				.append("TPLINK." + daoContext.getColumnName("ID"))
				.append(" IS null");

		return daoContext.executeQuery(queryBuilder, this::readIds, Collections.emptySet());
	}

	/**
	 * Reads columns by name, so the SELECT must keep the ENTITY_ID and SUB_ENTITY_ID names.
	 */
	private Set<DatasetKey> mapDatasets(ResultSet rs, DatasetEntityType entityType) {
		try {
			Set<DatasetKey> datasets = new HashSet<>();
			while (rs.next()){
                // Read through the nullable helper so a missing sub-entity can stay null, whereas
                // plain getLong would turn SQL NULL into 0.
                final Long subEntityId = ResultSetHelper.getNullableLong(rs, "SUB_ENTITY_ID");
				datasets.add(DatasetKey.of(rs.getLong("ENTITY_ID"), entityType, subEntityId));
			}
			return datasets;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			return Collections.emptySet();
		}
	}


	/**
	 * Reads the integer ID column of each row; a failure partway through returns an empty set
	 * rather than the partial result.
	 */
	private Set<Integer> readIds(ResultSet rs) {

		try {
			Set<Integer> ids = new HashSet<>();
			while (rs.next()){
				ids.add(rs.getInt("ID"));
			}
			return ids;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			return Collections.emptySet();
		}
	}


}
