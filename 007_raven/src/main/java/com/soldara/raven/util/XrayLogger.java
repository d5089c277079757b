/*
 * Per-instance log4j logger that writes to a named file in the Jira home log directory. The
 * constructor names the logger after the class, the current thread and the file name, and sets its
 * level to ALL. Every logging method first calls initFileOutput, which resolves
 * <home>/log/<fileName> and attaches a FileAppender keyed by the file's absolute path only when
 * the logger lacks one. Messages with parameters go through String.format, so they use %
 * placeholders rather than {}.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.exceptions.LogWrapperException;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jetbrains.annotations.NotNull;

public class XrayLogger {
    private final Logger logger;
    private final String fileName;

    /**
     * Appends the .log extension, e.g. "export" gives export.log, whereas the public constructor
     * uses the name as given.
     */
    public static XrayLogger getLogger(final String fileName) {
        return new XrayLogger(fileName + ".log");
    }

    public XrayLogger(String fileName) {
        this.fileName = fileName;
        // The logger name includes the current thread and the file name, so instances made on
        // different threads or for different files get different loggers and different sets of appenders.
        logger = Logger.getLogger(this.getClass().getName() + Thread.currentThread().toString() + fileName);
        logger.setLevel(Level.ALL);
    }

    private void initFileOutput() {
        try {
            // orElse evaluates createLogFile even when the file exists, so the log directory is
            // checked, and created if needed, on every logging call.
            File logFile = getLogFile().orElse(createLogFile());

            // Keyed by absolute path, so the appender is added once per logger even though this
            // runs before every message.
            if (logger.getAppender(logFile.getAbsolutePath()) == null) {
                Appender fileAppender = new FileAppender(
                        new PatternLayout("%d{ISO8601} %p - %m%n"),
                        logFile.getAbsolutePath());

                fileAppender.setName(logFile.getAbsolutePath());
                logger.addAppender(fileAppender);
            }
        } catch (IOException e) {
            // Directory problems surface as an unchecked LogWrapperException thrown from the
            // logging call itself.
            throw new LogWrapperException(e);
        }
    }

    private File createLogFile() throws IOException {
        return normalizeFile(new File(getOrCreateLogDirectory(), fileName));
    }

    private static File getOrCreateLogDirectory() throws IOException {
        File logsDirectory = getLogsDirectory();
        // Fails when the directory is missing and cannot be created, or when the path exists but
        // is not a directory.
        if ((!logsDirectory.exists() && !logsDirectory.mkdirs()) || !logsDirectory.isDirectory()) {
            throw new IOException("Log directory not found.");
        }
        return logsDirectory;
    }

    private Optional<File> getLogFile() {
        File log = getLogsDirectory();

        // Empty when the directory or file is missing, or when the file path is itself a
        // directory.
        if (log.exists() && log.isDirectory()) {
            File logFile = getLogFile(log);

            if (logFile.exists() && !logFile.isDirectory()) {
                return Optional.of(logFile);
            }
        }

        return Optional.empty();
    }

    @NotNull
    private static File getLogsDirectory() {
        @SuppressWarnings("deprecation")
        File home = ComponentAccessor.getComponentOfType(JiraHome.class).getHome();

        return normalizeFile(new File(home, "log"));
    }

    @NotNull
    private File getLogFile(File logsDirectory) {
        return normalizeFile(new File(logsDirectory, fileName));
    }

    private static File normalizeFile(File file) {
        return file.getAbsoluteFile();
    }

    public void info(String msg, Object... params) {
        initFileOutput();

        // With no params, msg is logged as is, so a literal % is harmless; with params it is a
        // format pattern, e.g. ("%d rows", 5) logs "5 rows".
        logger.info(params.length == 0 ? msg : String.format(msg, params));
    }

    public void debug(String msg, Object... params) {
        initFileOutput();

        logger.debug(params.length == 0 ? msg : String.format(msg, params));
    }

    /**
     * Writes at INFO level, the same as info.
     */
    public void log(String msg, Object... params) {
        initFileOutput();

        logger.info(params.length == 0 ? msg : String.format(msg, params));
    }

    /**
     * The throwable may be null, in which case only the message is logged.
     */
    public void fail(@Nullable Throwable throwable, String msg, Object... params) {
        initFileOutput();

        logger.error(params.length == 0 ? msg : String.format(msg, params), throwable);
    }

    public void fail(String msg, Object... params) {
        initFileOutput();

        logger.error(params.length == 0 ? msg : String.format(msg, params));
    }

    public void error(String msg, Object param, @Nullable Throwable throwable) {
        initFileOutput();

        // Always formats, so msg must be a pattern with a placeholder for param.
        logger.error(String.format(msg, param), throwable);
    }

    public void error(String msg, @Nullable Throwable throwable) {
        initFileOutput();

        logger.error(msg, throwable);
    }

    public void error(String msgFormat, Object... params) {
        initFileOutput();

        // Delegates to fail, which logs at ERROR without a throwable.
        fail(msgFormat, params);
    }

    public void error(String msg) {
        initFileOutput();

        logger.error(msg);
    }

    public void warn(@Nullable Throwable throwable, String msg, Object... params) {
        initFileOutput();

        logger.warn(params.length == 0 ? msg : String.format(msg, params), throwable);
    }

    public void warn(String msg, Object... params) {
        initFileOutput();

        // Passes a null throwable, so only the message is logged at WARN.
        warn(null, msg, params);
    }
}
