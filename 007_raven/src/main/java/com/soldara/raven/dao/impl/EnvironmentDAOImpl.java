/*
 * Reads test environment names, which are stored as label rows tied to the Test Environments
 * custom field. Each public method first looks up that custom field and returns 0 or an empty set
 * when it is missing. The listing methods build SQL text and run it through
 * DAOContext.executeQuery with a row reader. The usage count instead opens its own connection from
 * the ActiveObjects entity manager, so the environment name can be bound as a statement parameter.
 * Every SQLException is logged and turned into 0 or an empty set.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.EnvironmentDAO;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CustomFieldUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentDAOImpl implements EnvironmentDAO {

	private static final Logger log = LoggerFactory.getLogger(EnvironmentDAOImpl.class);

	private final ActiveObjects activeObjects;

	private final DAOContext daoContext;

	public EnvironmentDAOImpl(final ActiveObjects activeObjects, final DAOContext daoContext) {
		this.activeObjects = activeObjects;
		this.daoContext = daoContext;
	}

	/**
	 * Reads the first column of each row positionally; duplicate names collapse in the set, and an
	 * error drops any names already collected.
	 */
	private Set<String> readEnvironmentNames(ResultSet rs) {

		Set<String> environments = new HashSet<>();
		try {
			while (rs.next()) {
				environments.add(rs.getString(1));
			}
		} catch (SQLException e) {
			log.error("Error getting environments: {}", e);
			return Collections.emptySet();
		}
		return environments;
	}

	/**
	 * Reads the column alias "environment", which getEnvironmentsForProjects sets in its SELECT,
	 * so the two must stay in step.
	 */
	private Set<String> readProjectEnvironments(ResultSet rs) {
		final Set<String> environments = new HashSet<>();

		try {

			while (rs.next()) {
				environments.add(rs.getString("environment"));
			}
		} catch (SQLException e) {
			log.error("Error getting project environments", e);
			return Collections.emptySet();
		}
		return environments;
	}

	/**
	 * Expects the single row that SELECT COUNT(*) returns and reads its first column; any
	 * SQLException yields 0.
	 */
	private int readCount(final ResultSet rs) {
		int count = 0;
		try {
			rs.next();
			count = rs.getInt(1);

		} catch (SQLException e) {
			log.error("Error processing test run results", e);
			return 0;
		}
		return count;
	}

	@Override
	public int countEnvironmentUsages(final String environmentName) {
		final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);

		// A null field or a null or empty name skips the query and falls through to the debug log
		// and a result of 0.
		if (customField != null && !StringUtils.isEmpty(environmentName)) {
			final StringBuilder sb = new StringBuilder();
			// The custom field id is written into the SQL as a quoted literal, while the label is
			// left as a ? placeholder that is bound at execution.
			sb.append("SELECT COUNT(*) ")
					.append(" FROM ").append(daoContext.getTableName("label"))
					.append(" WHERE ").append(daoContext.getColumnName("fieldid")).append(" = ").append("'").append(customField.getIdAsLong()).append("'")
					.append(" AND ").append(daoContext.getColumnName("label")).append(" = ").append("?");

			final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
			// Without an entity manager there is no connection to open, so the method returns 0
			// rather than failing.
			if (entityManager == null) {
				log.debug("Unable to get the Entity Manager");
				return 0;
			}

			int result = 0;
			// Try-with-resources closes the statement and the connection even when an exception is
			// thrown; closing a JDBC statement also closes its ResultSet.
			try (Connection connection = entityManager.getProvider().getConnection();
				 PreparedStatement statement = connection.prepareStatement(sb.toString())) {
				statement.setString(1, environmentName);
				final ResultSet rs = statement.executeQuery();
				result = readCount(rs);

			} catch (SQLException e) {
				log.error("Error counting the counting the number of times an environment name appears on db ", e);
				return 0;
			}
			return result;

		}

		log.debug("Unable to find the Test Environments Custom Field or the environment name is empty/undefined");
		return 0;
	}

	@Override
	public Set<String> getEnvironmentsForProjects(Set<Project> projects) {
		final CustomField environmentsCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
		if (environmentsCustomField == null) {
			log.debug("Error getting the environments");
			return Collections.emptySet();
		}

		// Only the project ids reach the query; an empty project set yields an empty id list and
		// returns before any SQL is built.
		final List<Long> ids = projects.stream().map(Project::getId).collect(Collectors.toList());

		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptySet();
		}

        final String jiraissueTableName = daoContext.getIssueTableName();
        final String projectTableName = daoContext.getTableName("project");
        final String labelTableName = daoContext.getTableName("label");

        final String fieldIdField = daoContext.getColumnName("fieldid");
        final String labelField = daoContext.getColumnName("label");
        final String projectField = daoContext.getColumnName("project");
        final String idField = daoContext.getColumnName("id");
        final String issueField = daoContext.getColumnName("issue");

		final StringBuilder sb = new StringBuilder();
		// The joins go from label to issue to project and filter on the issue's project column;
		// DISTINCT returns a name once, so "QA" set on three issues in project 10 and one in
		// project 20, with both projects requested, comes back as one "QA".
		sb.append("SELECT distinct l.")
				.append(labelField)
				.append(" as environment")
				.append(" FROM ")
				.append(labelTableName)
				.append(" l join ")
				.append(jiraissueTableName)
				.append(" i on i.").append(idField)
				.append(" = l.").append(issueField)
				.append(" join ")
				.append(projectTableName)
				.append(" p on p.").append(idField)
				.append(" = i.").append(projectField)
				.append(" where l.").append(fieldIdField)
				.append(" = ").append(environmentsCustomField.getIdAsLong())
				.append(" and ")
				.append(daoContext.buildInClause("i." + projectField, ids));

		// A fresh mutable HashSet is given here as the third argument, whereas the early returns
		// above use the immutable empty set.
		return daoContext.executeQuery(sb, this::readProjectEnvironments, new HashSet<>());
	}

	@Override
	public Set<String> getAllEnvironments() {
		final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
		if (customField == null) {
			log.debug("Error getting the environments");
			return Collections.emptySet();
		}

		final StringBuilder sb = new StringBuilder();
		// No DISTINCT here; repeated labels are collapsed instead by the HashSet in
		// readEnvironmentNames.
		sb.append("SELECT ").append(daoContext.getColumnName("label"))
				.append(" FROM ").append(daoContext.getTableName("label"))
				.append(" WHERE ").append(daoContext.getColumnName("fieldid")).append(" = ").append("'").append(customField.getIdAsLong()).append("'");

		return daoContext.executeQuery(sb, this::readEnvironmentNames, new HashSet<>());

	}

}
