/*
 * Finds and removes automated-step issue rows whose issue or automated step no longer exists,
 * using SQL built by hand and run through the Active Objects entity manager. Both public methods
 * build the same two LEFT JOINs, from the step-issue table to the issue table and to the
 * automated-step table. A row counts as orphaned when either joined id comes back NULL. The delete
 * path first runs a step-label cleanup, then picks a DELETE form for the database, and runs it
 * through a private helper that returns the affected row count.
 */
package com.soldara.raven.repository.cleanup;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.model.AutomatedStepLabel;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.java.ao.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomatedStepIssueCleanup {
    private static final Logger log = LoggerFactory.getLogger(AutomatedStepIssueCleanup.class);
    
    /**
     * Throwing here means the class can only be used through its static methods.
     */
    private AutomatedStepIssueCleanup() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Counts the rows that deleteOrphanedStepIssues would remove. It returns 0 when no entity
     * manager is available, so a 0 does not prove the table is clean. Example: a row with ISSUE_ID
     * 42 and no issue 42 gets JI.id NULL from the join, so it is counted.
     */
    public static int countOrphanedStepIssues(ActiveObjects ao, DAOContext context) {
        EntityManager em = ActiveObjectsUtil.getEntityManager(ao);

        if (em == null) {
            log.error("EntityManager manager is not available");
            return 0;
        }

        // This value goes between each table name and its alias, so every table reference reads
        // name, separator, alias.
        String schema = context.getAliasSeparator();

        StringBuilder query = new StringBuilder();
        query.append("SELECT Count(*) FROM ").append(context.getTableName(AutomatedStepIssue.class)).append(schema).append("ASI")
        .append(" LEFT JOIN ").append(context.getIssueTableName()).append(schema).append("JI")
        .append(" ON ASI.").append(context.processColumnName("ISSUE_ID")).append(" = JI.").append(context.processColumnName("id"))
        .append(" LEFT JOIN ").append(context.getTableName(AutomatedStep.class)).append(schema).append("AUTOSTEP")
        .append(" ON ASI.").append(context.processColumnName("AUTOMATED_STEP_ID")).append(" = AUTOSTEP.").append(context.processColumnName("ID"))
        .append(" WHERE JI.").append(context.processColumnName("id")).append(" IS NULL")
        .append(" OR AUTOSTEP.").append(context.processColumnName("ID")).append(" IS NULL");

        log.debug("        ^^^^^^^^^^^ preparing to execute query : {}", query);
        
        return ActiveObjectsUtil.executeSelectCount(em, query.toString());
    }

    /**
     * Delegates to a shared helper, passing the step-label and step-issue entity classes with
     * AUTOMATED_STEP_ID as the column on each side; that helper decides which rows go.
     */
    private static void deleteStepLabelsForStepIssues(ActiveObjects ao) {
        ActiveObjectsUtil.deleteWithSQLUsingLeftJoin(ao, AutomatedStepLabel.class, AutomatedStepIssue.class, "AUTOMATED_STEP_ID", "AUTOMATED_STEP_ID");
    }

    /**
     * Returns the number of deleted step-issue rows. The label cleanup runs before the entity
     * manager lookup, so it still runs when this method later returns 0.
     */
    public static int deleteOrphanedStepIssues(ActiveObjects ao, DAOContext context) {
        
        //First delete the step labels related to step issues
        deleteStepLabelsForStepIssues(ao);

        EntityManager em = ActiveObjectsUtil.getEntityManager(ao);

        if (em == null) {
            log.error("EntityManager manager is not available");
            return 0;
        }

        String schema = context.getAliasSeparator();

        StringBuilder query = new StringBuilder();
        // Postgres and Oracle do not accept DELETE alias FROM ... JOIN. So they select the
        // orphaned IDs in a subquery and delete by ID IN (...), while other databases delete
        // straight from the joined alias ASI.
        if (ActiveObjectsUtil.isPostgres() || ActiveObjectsUtil.isOracle()) {
            query.append("DELETE FROM ").append(context.getTableName(AutomatedStepIssue.class))
            .append(" WHERE ").append(context.processColumnName("ID"))
            .append(" IN (SELECT ASI.").append(context.processColumnName("ID"))
            .append(" FROM ").append(context.getTableName(AutomatedStepIssue.class)).append(schema).append("ASI")
            .append(" LEFT JOIN ").append(context.getIssueTableName()).append(schema).append("JI")
            .append(" ON ASI.").append(context.processColumnName("ISSUE_ID")).append(" = JI.").append(context.processColumnName("id"))
            .append(" LEFT JOIN ").append(context.getTableName(AutomatedStep.class)).append(schema).append("AUTOSTEP")
            .append(" ON ASI.").append(context.processColumnName("AUTOMATED_STEP_ID")).append(" = AUTOSTEP.").append(context.processColumnName("ID"))
            .append(" WHERE JI.").append(context.processColumnName("id")).append(" IS NULL")
            .append(" OR AUTOSTEP.").append(context.processColumnName("ID")).append(" IS NULL)");
        } else {
            query.append("DELETE ASI FROM ").append(context.getTableName(AutomatedStepIssue.class)).append(schema).append("ASI")
            .append(" LEFT JOIN ").append(context.getIssueTableName()).append(schema).append("JI")
            .append(" ON ASI.").append(context.processColumnName("ISSUE_ID")).append(" = JI.").append(context.processColumnName("id"))
            .append(" LEFT JOIN ").append(context.getTableName(AutomatedStep.class)).append(schema).append("AUTOSTEP")
            .append(" ON ASI.").append(context.processColumnName("AUTOMATED_STEP_ID")).append(" = AUTOSTEP.").append(context.processColumnName("ID"))
            .append(" WHERE JI.").append(context.processColumnName("id")).append(" IS NULL")
            .append(" OR AUTOSTEP.").append(context.processColumnName("ID")).append(" IS NULL");
        }

        log.debug("        ^^^^^^^^^^^ preparing to execute query : {}", query);

        return executeUpdate(em, query.toString());
    }
    
    /**
     * Returns the JDBC update count. Try-with-resources closes the statement and then the
     * connection, even on failure. A SQLException is logged and rethrown unchecked, so callers see
     * a RuntimeException rather than a 0.
     */
    private static int executeUpdate(EntityManager em, String query) {
        try(Connection conn = em.getProvider().getConnection();
            PreparedStatement stmt = em.getProvider().preparedStatement(conn, query)
        ) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Error executing SQL delete statement", e);
            throw new RuntimeException(e);
        }
    }
}
