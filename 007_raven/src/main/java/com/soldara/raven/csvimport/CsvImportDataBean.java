package com.soldara.raven.csvimport;

/**
 * The data bean of a test case CSV import, which knows the user who started it.
 */
public interface CsvImportDataBean {
    /**
     * Id of the user who started the import, or null when it was started without a user.
     */
    Long getOwnerId();
}
