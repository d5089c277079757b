package com.soldara.raven.queue;

import com.soldara.raven.RavenComponent;

/**
 * Runs the workers that take the queued exports and build them.
 */
@RavenComponent
public interface ExportQueueLauncher {

    /**
     * Starts the workers; does nothing when they already run.
     */
    void start();

    /**
     * Stops the workers; exports still queued stay queued.
     */
    void stop();
}
