package com.soldara.raven.requirement.executor;

/**
 * Bounds of the thread pool that calculates requirement statuses
 */
public final class CalculatorThreadPool {

  private CalculatorThreadPool() {
  }

  /**
   * The largest pool size that may be configured: one thread per available processor
   */
  public static Integer getMaxPoolSize() {
    // Math.max keeps the size at least one, which a fixed thread pool requires.
    return Math.max(1, Runtime.getRuntime().availableProcessors());
  }
}
