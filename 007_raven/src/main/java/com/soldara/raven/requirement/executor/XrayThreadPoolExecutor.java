package com.soldara.raven.requirement.executor;

import com.soldara.raven.RavenComponent;

import java.util.concurrent.Future;

/**
 * Runs background work off the calling thread
 */
@RavenComponent
public interface XrayThreadPoolExecutor {

  /**
   * Runs the given task in the background
   */
  void executeTask(Runnable task);

  /**
   * Runs the given task in the background; the description names it in the logs
   */
  Future<?> submit(Runnable task, String description);

  /**
   * Same as {@link #submit(Runnable, String)}, for callers that don't wait on the result
   */
  void runAsync(Runnable task, String description);
}
