package com.soldara.raven.requirement.storage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of the job that recalculates the stored requirement statuses, kept in memory
 */
public class ReqStatusJobStatusImpl implements ReqStatusJobStatus {

  private final AtomicInteger processed = new AtomicInteger();
  private volatile boolean running;
  private volatile boolean cancelled;
  private volatile boolean completed;

  /**
   * Resets the counter and all three flags together for a new run, so cancelled and completed from
   * the last run read true only until the next start.
   */
  @Override
  public synchronized void start() {
    this.processed.set(0);
    this.running = true;
    this.cancelled = false;
    this.completed = false;
  }

  @Override
  public void incrementProgress() {
    processed.incrementAndGet();
  }

  @Override
  public int getProgress() {
    return processed.get();
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Aborted and cancelled are the same flag here.
   */
  @Override
  public boolean isAborted() {
    return cancelled;
  }

  /**
   * Clears only running; whether the run completed is left to markCompleted, so a cancelled run
   * that finished still reads not completed.
   */
  @Override
  public void finish() {
    running = false;
  }

  @Override
  public void markCompleted() {
    completed = true;
  }

  @Override
  public boolean isCompleted() {
    return completed;
  }
}
