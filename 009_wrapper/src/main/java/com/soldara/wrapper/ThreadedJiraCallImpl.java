package com.soldara.wrapper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each call on a pooled worker thread, so the call starts with no thread-bound state of the
 * caller, and blocks until it ends. Errors of the call reach the caller unchanged.
 */
public class ThreadedJiraCallImpl implements ThreadedJiraCall {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadedJiraCallImpl.class);

    /**
     * The cached pool creates threads as needed and reuses idle ones. They are daemon threads, so
     * they never keep the JVM running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "raven-threaded-jira-call");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public <T> T run(Supplier<T> call) {
        Future<T> future = executor.submit(call::get);
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The worker is interrupted and the caller's interrupt flag is restored before
            // throwing.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a threaded call", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unchecked exceptions and errors are rethrown exactly as the call threw them;
            // anything else is logged and wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            LOG.error("Threaded call failed", cause);
            throw new IllegalStateException(cause);
        }
    }
}
