package com.soldara.raven.queue;

import com.soldara.raven.RavenComponent;

import java.util.concurrent.TimeUnit;

/**
 * The exports waiting to be built, first in first out.
 */
@RavenComponent
public interface ExportQueue {

    /**
     * Puts the export at the end of the queue.
     */
    void add(ExportItemBean exportItemBean);

    /**
     * Takes the first export, waiting up to the given time for one; null when none came.
     */
    ExportItemBean poll(long timeout, TimeUnit unit) throws InterruptedException;
}
