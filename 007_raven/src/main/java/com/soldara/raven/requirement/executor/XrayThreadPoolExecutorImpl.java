package com.soldara.raven.requirement.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Runs background work on a pool of daemon threads, one per available processor
 */
public class XrayThreadPoolExecutorImpl implements XrayThreadPoolExecutor, DisposableBean {

  private static final Logger LOGGER = LoggerFactory.getLogger(XrayThreadPoolExecutorImpl.class);

  private final ExecutorService executor;

  public XrayThreadPoolExecutorImpl() {
    final AtomicInteger count = new AtomicInteger();
    final ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, "raven-worker-" + count.incrementAndGet());
      // Daemon threads do not keep the JVM alive when it shuts down.
      thread.setDaemon(true);
      return thread;
    };
    // A fixed pool queues tasks without bound, so tasks wait while all threads are busy.
    this.executor = Executors.newFixedThreadPool(CalculatorThreadPool.getMaxPoolSize(), threadFactory);
  }

  @Override
  public void executeTask(Runnable task) {
    submit(task, null);
  }

  @Override
  public Future<?> submit(Runnable task, String description) {
    return executor.submit(() -> {
      long start = System.currentTimeMillis();
      try {
        task.run();
        if (description != null) {
          // The duration is logged only for described tasks that finished without an exception.
          LOGGER.debug("{} finished in {} ms", description, System.currentTimeMillis() - start);
        }
      } catch (RuntimeException e) {
        // Runtime exceptions are logged, not rethrown, so the returned Future completes normally.
        LOGGER.error("Background task failed" + (description != null ? ": " + description : ""), e);
      }
    });
  }

  @Override
  public void runAsync(Runnable task, String description) {
    submit(task, description);
  }

  @Override
  public void destroy() {
    // Queued tasks still run, but new submits are rejected with RejectedExecutionException.
    executor.shutdown();
  }
}
