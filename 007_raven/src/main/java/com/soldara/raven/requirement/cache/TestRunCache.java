package com.soldara.raven.requirement.cache;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;

/**
 * Keeps recently read Test Runs by id
 */
@RavenComponent
public interface TestRunCache {

  /**
   * The Test Run with the given id, or null when there is none
   */
  TestRun get(Integer id);

  /**
   * Drops the Test Run with the given id, after it was deleted
   */
  void evict(int id);

  /**
   * Drops the Test Run with the given id, after it was changed
   */
  void invalidate(int id);
}
