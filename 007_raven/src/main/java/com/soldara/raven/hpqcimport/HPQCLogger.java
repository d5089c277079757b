/*
 * Writes one import's progress to its own file in the "log" folder under the Jira home. getLogger
 * appends a random UUID and ".log" to a base name so each run gets a distinct file. The
 * constructor attaches a log4j FileAppender to a logger named after the class and the current
 * thread, set to level ALL. The message methods use String.format only when arguments are given.
 * getImportLog reopens the file for reading, and the section helpers frame each entity's messages
 * with dashed banners.
 */
package com.soldara.raven.hpqcimport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class HPQCLogger {

    private static final Logger LOG = Logger.getLogger(HPQCLogger.class);

    public static HPQCLogger getLogger(final String fileName) {
        File output = null;
        try {
            // create a UUID for our file
            UUID uuid = UUID.randomUUID();
            // For example, base name "hpqc" yields "hpqc_" followed by the UUID and ".log",
            // resolved inside the home log folder.
            output  = HPQCLogger.getLogFile(fileName + "_" + uuid + ".log");
        } catch (IOException ex) {
            LOG.error("Failed to define custom log configuration.", ex);
        }
        return new HPQCLogger(output);
    }

    public String getFileName() {
        return output.getName();
    }

    public HPQCLogger(File output) {
        this.output = output;
        // The logger name includes the thread's string form, so imports on different threads use
        // separate log4j loggers, while a second logger created on the same thread reuses the
        // first one and takes over its appenders.
        logger = Logger.getLogger(this.getClass().getName() + Thread.currentThread().toString());
        logger.setLevel(Level.ALL);
        try {

            // Each line is an ISO8601 timestamp, the level, " - ", the message and a line break.
            FileAppender appender = new FileAppender(new PatternLayout("%d{ISO8601} %p - %m%n"), output.getAbsolutePath());
            // Removing existing appenders first makes this file the logger's only output, even
            // when log4j returns a logger that already had appenders.
            logger.removeAllAppenders();
            logger.addAppender(appender);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    private final Logger logger;
    private final File output;
    public static File getLogFile(@Nonnull String s) throws IOException {
        return HPQCLogger.normalizeFile(new File(getHomeLogFile(), s));
    }

    private static File getHomeLogFile() throws IOException {
        // The Jira home is looked up through ComponentAccessor, so this only works inside a
        // running Jira instance.
        JiraHome jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class);
        File file = jiraHome.getHome();
        File logfile = HPQCLogger.normalizeFile(new File(file, "log"));
        // The same exception is thrown when the folder cannot be created and when the path exists
        // but is not a directory.
        IOException e = new IOException("Logger Home path not found.");
        if(!logfile.exists()) {
            if(!logfile.mkdirs()) {
                throw e;
            }
        } else if(!logfile.isDirectory()) {
            throw e;
        }

        return logfile;
    }

    private static File normalizeFile(File f) {
        return f.getAbsoluteFile();
    }

    public void info(String str, Object... args) {
        // With no arguments the text is logged verbatim, so info("100% done") is safe, whereas any
        // argument makes the same text a format string.
        logger.info(args.length == 0 ? str : String.format(str, args));
    }

    public void debug(String str, Object... args) {
        logger.debug(args.length == 0 ? str : String.format(str, args));
    }

    public void log(String str, Object... args) {
        logger.info(args.length == 0 ? str : String.format(str, args));
    }

    public void fail(@Nullable  Throwable e, String message, Object ... args) {
        // The throwable may be null, in which case log4j records only the message.
        logger.error(args.length == 0 ? message: String.format(message, args), e);
    }

    public void fail(String message, Object ... args) {
        logger.error(args.length == 0 ? message : String.format(message, args));
    }

    public void error(String message, Object param, @Nullable Throwable exp) {
        // Always formats with the single parameter; a message without a specifier simply ignores
        // it.
        logger.error(String.format(message, param), exp);
    }

    public void error(String message, @Nullable Throwable exp) {
        logger.error(message, exp);
    }

    public void error(String message, Object ... args) {
        // Delegates to fail, so the formatting rule and the ERROR level are the same as in fail.
        fail(message, args);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void warn(@Nullable Throwable e, String message, Object... args) {
        logger.warn(args.length == 0 ? message: String.format(message, args), e);
    }

    public void warn(String message, Object... args) {
        // Passes a null throwable, so only the formatted message is logged.
        warn(null,  message, args);
    }

    public InputStream getImportLog() {
        try {
            // Opens a new stream on every call, and the caller must close it.
            return new FileInputStream(output);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void beginImportSection(String entity) {
        banner("Importing: %s", entity);
        log("Only new items will be imported");
    }

    private void banner(String message, Object...params) {
        // The banner is the message between two lines of 30 dashes.
        logger.info(StringUtils.repeat("-", 30));
        logger.info(String.format(message, params));
        logger.info(StringUtils.repeat("-", 30));
    }

    public void endImportSection(String entity) {
        banner("Finished Importing : %s", entity);
    }

    public void skip(String entity) {
        log("Skipped importing of %s", entity);
    }
}
