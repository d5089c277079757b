package com.soldara.raven.util.exceptions;

import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;

/***
 * <b>UncheckFunction</b> is used to in lieu of <b>java.util.function.Function</b> to allow throwing exceptions on the applied lambda.
 * <briefNote>
 * use either unchecked or uncheckedLogger to transform your specific instance of <b>UncheckFunction<b> in a <b>java.util.function.Function</b>
 * </briefNote>
 *
 * @param <T> The function's input type.
 * @param <R> The function's output (result) type.
 * @param <E> Any subtype of <b>Exception</b>, allows the use an uncheckedFunction instance to throw exceptions from its scope.
 */
@FunctionalInterface
public interface UncheckFunction<T, R, E extends Exception> {
    /**
     * @param t The input for the Function.
     * @return The Result of the functional use being applied.
     * @throws E The Exception encapsulated by UncheckFunction (or any of its subtypes) being thrown anywhere inside its scope.
     */
    R apply(T t) throws E;

    /**
     * Retrieves a Java Function parsed from the UncheckFunction.
     *
     * @param function The UncheckFunction to be parsed into a Java Function.
     * @param <T>      The function's input type.
     * @param <R>      The function's output (result) type.
     * @param <E>      Any subtype of <b>Exception</b>, allows the use an uncheckedFunction instance to throw exceptions from its scope.
     * @return A Java Function instance from the UncheckFunction provided.
     */
    static <T, R, E extends Exception> Function<T, R> unchecked(final UncheckFunction<T, R, ? extends E> function) {
        // A null function fails here with NullPointerException, at conversion time rather than at
        // first apply.
        return Objects.requireNonNull(function).unchecked();
    }

    /**
     * Retrieves a Java Function parsed from the UncheckFunction with a logger for logging errors.
     *
     * @param function The UncheckFunction to be parsed into a Java Function.
     * @param <T>      The function's input type.
     * @param <R>      The function's output (result) type.
     * @param <E>      Any subtype of <b>Exception</b>, allows the use an uncheckedFunction instance to throw exceptions from its scope.
     * @return A Java Function instance from the UncheckFunction provided.
     */
    static <T, R, E extends Exception> Function<T, R> unchecked(final Logger logger, final UncheckFunction<T, R, ? extends E> function) {
        // The logger is not checked for null here. A null logger only fails once an exception is
        // caught.
        return Objects.requireNonNull(function).uncheckedLogger(logger);
    }

    /**
     * Retrieves a Java Function parsed from the UncheckFunction.
     *
     * @return A Java Function instance from the UncheckFunction being used.
     */
    default Function<T, R> unchecked() {
        // Every exception, checked or runtime, is wrapped in a new RuntimeException, so callers
        // see the original only as its cause.
        return t -> {
            try {
                return apply(t);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Retrieves a Java Function parsed from the UncheckFunction with a logger for logging errors.
     *
     * @return A Java Function instance from the UncheckFunction being used.
     */
    default Function<T, R> uncheckedLogger(final Logger logger) {
        return t -> {
            try {
                return apply(t);
            } catch (Exception e) {
                // The exception fills the single {} placeholder, so SLF4J may print it as text
                // rather than as a stack trace.
                logger.error("Unexpected exception. {}", e);
                throw new RuntimeException(e);
            }
        };
    }
}
