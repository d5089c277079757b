/*
 * Sends a log4j logger's output to a file in the "log" folder of the Jira home and to the console.
 * configAppender resolves the path through filePath and getLogFile, which create the folder if
 * needed and accept only targets that stay inside it. It then replaces every appender on the
 * logger. configAppenderQuietly wraps the same steps and logs an IOException instead of throwing
 * it.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomLoggerAppender {
	private static final Logger LOG = LoggerFactory.getLogger(CustomLoggerAppender.class);
	
	private static final PatternLayout LAYOUT = new PatternLayout("%d{yyyy-MM-dd yyyy HH:mm:ss,SSS} %-5p - %m%n");

	private CustomLoggerAppender() {
		//prevent instantiation
	}
	
	/**
	 * Add File Appender into logger configuration. Logger writes into 'fileName'
	 * in the log folder of jira home.
	 * 
	 * @param logger
	 * @param level
	 * @param fileName
	 */
	public static void configAppenderQuietly(@Nonnull final org.apache.log4j.Logger logger, @Nonnull final Level level, @Nonnull final String fileName) {
	    // Any IOException from resolving the path or the folder is logged under this class's own
	    // logger, and the target logger is left as it was before the call.
	    try {
	    	configAppender(logger, level, fileName);
        } catch (IOException e) {
        	LOG.error("Failed to define custom log configuration.", e);
        }
	}
	
	public static void configAppender(@Nonnull final org.apache.log4j.Logger logger, @Nonnull final Level level, @Nonnull final String fileName) throws IOException {

		final String filePath = filePath(fileName);

		// Existing appenders are removed first, so calling this again for the same logger does not
		// stack duplicate file or console outputs.
		logger.removeAllAppenders();
		logger.setLevel(level);

		final FileAppender fileAppender = new FileAppender();
		fileAppender.setName("FileLogger");
		fileAppender.setLayout(LAYOUT);
		fileAppender.setFile(filePath);
		// Append is false, so each configuration truncates the file instead of adding to earlier
		// output.
		fileAppender.setAppend(false);
		fileAppender.setThreshold(level);
		// activateOptions must come after the setters; it opens the file with the path, layout and
		// append mode set above.
		fileAppender.activateOptions();

		final ConsoleAppender appender = new ConsoleAppender();
		appender.setThreshold(level);
		appender.setLayout(LAYOUT);
		appender.activateOptions();

		logger.addAppender(fileAppender);
		logger.addAppender(appender);
	}

	/**
	 * Returns null when the name resolves outside the log folder, for example "../other.log".
	 */
	public static File getLogFile(@Nonnull final  String fileName) throws IOException {
		final File logHome = getHomeLogFile();
		final File target = new File(logHome, fileName);
		if(isSubDirectory(logHome, target)) {
			return normalizeFile(new File(logHome, fileName)); 
		}
		return null;
	}

	/**
	 * Walks up the canonical parents of child, with ".." and links resolved, until one equals
	 * base; for base /home/log and child /home/log/a/b.log the walk matches at /home/log.
	 */
	private static boolean isSubDirectory(final File base, final File child) throws IOException {
		final File baseFile = base.getCanonicalFile();
		File parentFile = child.getCanonicalFile();
		while(parentFile != null) {
			if(baseFile.equals(parentFile)) {
				return true;
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}

	private static File getHomeLogFile() throws IOException {
		// The folder is created when missing; an IOException is thrown if creation fails or if the
		// path exists but is not a directory.
		final File ravenLogDirPath = normalizeFile(new File(ComponentAccessor.getComponentOfType(JiraHome.class).getHome(), "log"));
		final IOException e = new IOException("Logger Home path not found.");
		if (!ravenLogDirPath.exists()) {
			if(!ravenLogDirPath.mkdirs()) {
				throw e;
			}
		}
		else if (!ravenLogDirPath.isDirectory()){
			throw e;
		}

		return ravenLogDirPath;
	}

	private static String filePath(@Nonnull final String fileName) throws IOException {
		return getLogFile(fileName).getAbsolutePath();
	}
	
	/**
	 * This makes the path absolute without canonicalizing it, so ".." segments in the name stay in
	 * the returned path.
	 */
	private static File normalizeFile(final File toNormalize) {
		return toNormalize.getAbsoluteFile();
	}
}
