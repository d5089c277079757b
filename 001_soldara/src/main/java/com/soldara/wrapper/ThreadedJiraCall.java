package com.soldara.wrapper;

import java.util.function.Supplier;

/**
 * Runs a call to the host on a worker thread of its own and waits for its result.
 */
public interface ThreadedJiraCall {

    <T> T run(Supplier<T> call);
}
