package com.soldara.raven.dao;

/**
 * A database read or write of a DAO that failed.
 */
public class DaoException extends Exception {

    /**
     * Checked, so every caller must handle or declare a failed read or write.
     */
    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
