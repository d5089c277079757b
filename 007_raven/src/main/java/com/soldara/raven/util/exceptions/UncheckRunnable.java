package com.soldara.raven.util.exceptions;

import org.slf4j.Logger;

/***
 * <b>UncheckRunnable</b> is used to in lieu of <b>java.lang.Runnable</b> to allow throwing exceptions on the applied lambda.
 * <briefNote>
 * use either unchecked or uncheckedLogger to transform your specific instance of <b>UncheckRunnable<b> in a <b>java.lang.Runnable</b>
 * </briefNote>
 *
 * @param <E> Any subtype of <b>Exception</b>, allows the use an uncheckedRunnable instance to throw exceptions from its scope.
 */
@FunctionalInterface
public interface UncheckRunnable<E extends Exception> {
    /**
     * @throws E Any subtype of <b>Exception</b>, allows the use an uncheckedRunnable instance to throw exceptions from its scope.
     */
    void run() throws E;

    /**
     * Retrieves a Java Runnable parsed from the UncheckRunnable.
     *
     * @param runnable The UncheckRunnable to be parsed into a Java Runnable.
     * @param <E>      Any subtype of <b>Exception</b>, allows the use an uncheckedRunnable instance to throw exceptions from its scope.
     * @return A Java Runnable instance from the UncheckRunnable provided.
     */
    static <E extends Exception> Runnable unchecked(final UncheckRunnable<E> runnable) {
        // Unlike UncheckFunction, there is no null check, so a null runnable throws
        // NullPointerException here.
        return runnable.unchecked();
    }

    /**
     * Retrieves a Java Runnable parsed from the UncheckRunnable with a logger for logging errors.
     *
     * @param runnable The UncheckRunnable to be parsed into a Java Runnable.
     * @param <E>      Any subtype of <b>Exception</b>, allows the use an uncheckedRunnable instance to throw exceptions from its scope.
     * @return A Java Runnable instance from the UncheckRunnable provided.
     */
    static <E extends Exception> Runnable unchecked(final Logger logger, UncheckRunnable<E> runnable) {
        return runnable.uncheckedLogger(logger);
    }

    /**
     * Retrieves a Java Runnable parsed from the UncheckRunnable.
     *
     * @return A Java Runnable instance from the UncheckRunnable being used.
     */
    default Runnable unchecked() {
        // Every exception, runtime ones included, is wrapped in a new RuntimeException.
        return () -> {
            try {
                run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Retrieves a Java Runnable parsed from the UncheckRunnable with a logger for logging errors.
     *
     * @return A Java Runnable instance from the UncheckRunnable being used.
     */
    default Runnable uncheckedLogger(final Logger logger) {
        // Like UncheckFunction.uncheckedLogger, this version logs and then rethrows, so a
        // failure reaches the caller.
        return () -> {
            try {
                run();
            } catch (Exception e) {
                logger.error("Unexpected exception. {}", e);
                throw new RuntimeException(e);
            }
        };
    }
}
