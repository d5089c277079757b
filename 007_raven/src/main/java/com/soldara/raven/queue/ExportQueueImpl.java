package com.soldara.raven.queue;

import com.soldara.raven.RavenComponent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The export queue of this node, held in memory.
 */
@RavenComponent
public class ExportQueueImpl implements ExportQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportQueueImpl.class);

    /**
     * Unbounded, so add never fails for lack of room. Queued exports live only in this node's
     * memory.
     */
    private final BlockingQueue<ExportItemBean> queue = new LinkedBlockingQueue<>();

    @Override
    public void add(ExportItemBean exportItemBean) {
        // A null item fails here, before it reaches the queue.
        LOGGER.debug("Export {} queued", exportItemBean.getProcessId());
        queue.add(exportItemBean);
    }

    @Override
    public ExportItemBean poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }
}
