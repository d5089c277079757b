package com.soldara.raven.util.spliterators;

import java.sql.Connection;
import java.sql.SQLException;

import net.java.ao.EntityManager;

import org.jdbi.v3.core.ConnectionFactory;

/**
 * Creates a ConnectionFactory object used internally on JDBI to correctly manage work on connections.
 * <p>
 * Makes use of AO's EntityManager and its inner provider to get the connection and handle
 * JDBI's Handle objects internally.
 */
public class JDBIConnectionFactory implements ConnectionFactory {

    private final EntityManager entityManager;

    public JDBIConnectionFactory(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public Connection openConnection() throws SQLException {
        // Every call asks the AO provider for a fresh connection. JDBI closes it when the Handle
        // is closed.
        return entityManager.getProvider().getConnection();
    }

}
