/*
 * Shared string constants for the importer: the result name returned when access is refused, the
 * logger name, and the log file name and extension that the log export servlet requires in a
 * requested filename.
 */
package com.soldara.raven.hpqcimport.util;

/**
 * Constants used in the importer package.
 */
public class ImporterConstants {

    public static final String DENIED = "denied";

    public static final String LOGGER_NAME = "HPQCImporter";
    public static final String LOGGER_FILE_NAME = "hpqc_log";
    public static final String LOGGER_FILE_EXTENSION = ".log";
}
