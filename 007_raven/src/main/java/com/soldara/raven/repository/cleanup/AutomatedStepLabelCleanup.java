/*
 * Counts and deletes automated step-label rows whose label or automated step is gone, with SQL
 * built straight from the Active Objects database provider. Table names come from the entity
 * manager's name converter, and the provider qualifies them with the schema. Column names go
 * through the provider's identifier processing, so one query text serves several databases. The
 * step-label table is LEFT JOINed to the label and automated-step tables, and a row is orphaned
 * when either joined ID is NULL. Deletion uses a subquery form on Postgres and Oracle and a
 * joined-alias form elsewhere, then runs through a private helper that returns the row count.
 */
package com.soldara.raven.repository.cleanup;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.AutomatedStepLabel;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomatedStepLabelCleanup {
    private static final Logger log = LoggerFactory.getLogger(AutomatedStepIssueCleanup.class);

    private AutomatedStepLabelCleanup() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns how many step-label rows deleteOrphanedStepLabels would remove, using the same joins
     * and WHERE. It returns 0 without logging when no entity manager is available. Example: a row
     * with AUTOMATED_LABEL_ID 7 and no label 7 leaves AL.ID NULL, so it is counted.
     */
    public static int countOrphanedStepLabels(ActiveObjects ao) {

        EntityManager em = ActiveObjectsUtil.getEntityManager(ao);

        if (em == null) {
            return 0;
        }

        // The provider supplies both schema qualification and identifier processing for every name
        // in the query below.
        DatabaseProvider provider = em.getProvider();
        // Table aliases are written without AS on Oracle
        String asToken = "AS ";
        if (ActiveObjectsUtil.isOracle()) {
            asToken = "";
        }
        StringBuilder query = new StringBuilder();
        // Each table reference is the schema-qualified name, a space, the optional AS and then the
        // alias. The ON and WHERE clauses depend on the aliases ASL, AL and AUTOSTEP. Because of
        // the OR, a row that lacks only its label or only its step is still orphaned.
        query.append("SELECT Count(*) FROM ")
        .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStepLabel.class)))
        .append(" ").append(asToken).append("ASL")
        .append(" LEFT JOIN ")
        .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedLabel.class)))
        .append(" ").append(asToken).append("AL")
        .append(" ON ASL.").append(provider.processID("AUTOMATED_LABEL_ID"))
        .append(" = AL.").append(provider.processID("ID"))
        .append(" LEFT JOIN ")
        .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStep.class)))
        .append(" ").append(asToken).append("AUTOSTEP")
        .append(" ON ASL.").append(provider.processID("AUTOMATED_STEP_ID"))
        .append(" = AUTOSTEP.").append(provider.processID("ID"))
        .append(" WHERE AL.").append(provider.processID("ID")).append(" IS NULL")
        .append(" OR ").append("AUTOSTEP.").append(provider.processID("ID"))
        .append(" IS NULL");

        log.debug("        ^^^^^^^^^^^ preparing to execute query : {}", query);

        return ActiveObjectsUtil.executeSelectCount(em, query.toString());
    }

    /**
     * Deletes orphaned step-label rows and returns the count from executeUpdate. When no entity
     * manager exists it returns 0 and sends nothing to the database.
     */
    public static int deleteOrphanedStepLabels(ActiveObjects ao) {
        EntityManager em = ActiveObjectsUtil.getEntityManager(ao);

        if (em == null) {
            return 0;
        }

        DatabaseProvider provider = em.getProvider();
        String asToken = "AS ";
        if (ActiveObjectsUtil.isOracle()) {
            asToken = "";
        }

        StringBuilder query = new StringBuilder();
        // The target table is named once for the DELETE and again, aliased ASL, inside the
        // subquery that picks orphaned IDs, because these databases have no joined-DELETE alias
        // form.
        if (ActiveObjectsUtil.isPostgres() || ActiveObjectsUtil.isOracle()) {
            query.append("DELETE FROM ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStepLabel.class)))
            .append(" WHERE ")
            .append(provider.processID("ID"))
            .append(" IN ( ")
            .append("SELECT ASL.").append(provider.processID("ID"))
            .append(" FROM ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStepLabel.class)))
            .append(" ").append(asToken).append("ASL")
            .append(" LEFT JOIN ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedLabel.class)))
            .append(" ").append(asToken).append("AL")
            .append(" ON ASL.").append(provider.processID("AUTOMATED_LABEL_ID")).append(" = AL.").append(provider.processID("ID"))
            .append(" LEFT JOIN ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStep.class)))
            .append(" ").append(asToken).append("AUTOSTEP")
            .append(" ON ASL.").append(provider.processID("AUTOMATED_STEP_ID")).append(" = AUTOSTEP.").append(provider.processID("ID"))
            .append(" WHERE AL.").append(provider.processID("ID")).append(" IS NULL")
            .append(" OR ").append("AUTOSTEP.").append(provider.processID("ID")).append(" IS NULL")
            .append(")");
        } else {
            // Here ASL marks which of the joined tables loses rows; the label and step tables are
            // only read to find the NULLs.
            query.append("DELETE ASL FROM ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStepLabel.class)))
            .append(" ").append(asToken).append("ASL")
            .append(" LEFT JOIN ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedLabel.class)))
            .append(" ").append(asToken).append("AL")
            .append(" ON ASL.").append(provider.processID("AUTOMATED_LABEL_ID")).append(" = AL.").append(provider.processID("ID"))
            .append(" LEFT JOIN ")
            .append(provider.withSchema(em.getNameConverters().getTableNameConverter().getName(AutomatedStep.class)))
            .append(" ").append(asToken).append("AUTOSTEP")
            .append(" ON ASL.").append(provider.processID("AUTOMATED_STEP_ID")).append(" = AUTOSTEP.").append(provider.processID("ID"))
            .append(" WHERE AL.").append(provider.processID("ID")).append(" IS NULL")
            .append(" OR ").append("AUTOSTEP.").append(provider.processID("ID")).append(" IS NULL");
        }
        log.debug("        ^^^^^^^^^^^ preparing to execute query : {}", query);
        
        return executeUpdate(em, query.toString());
    }

    /**
     * Returns the JDBC update count, and try-with-resources closes the statement and connection on
     * every path. A SQLException is logged and then rethrown as a RuntimeException, so a failed
     * delete never looks like zero rows.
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
