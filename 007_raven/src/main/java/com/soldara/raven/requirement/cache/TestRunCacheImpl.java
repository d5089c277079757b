package com.soldara.raven.requirement.cache;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.soldara.raven.model.TestRun;

import java.util.concurrent.TimeUnit;

/**
 * Keeps recently read Test Runs by id for a few minutes
 */
public class TestRunCacheImpl implements TestRunCache {

  private final ActiveObjects ao;

  /**
   * A cached run may be up to five minutes stale unless it is evicted or invalidated.
   */
  private final Cache<Integer, TestRun> cache = CacheBuilder.newBuilder()
      .maximumSize(10000)
      .expireAfterWrite(5, TimeUnit.MINUTES)
      .build();

  public TestRunCacheImpl(ActiveObjects ao) {
    this.ao = ao;
  }

  @Override
  public TestRun get(Integer id) {
    if (id == null) {
      return null;
    }
    TestRun testRun = cache.getIfPresent(id);
    if (testRun == null) {
      testRun = ao.get(TestRun.class, id);
      // Missing runs are not cached, so they are read again on every call.
      if (testRun != null) {
        cache.put(id, testRun);
      }
    }
    return testRun;
  }

  @Override
  public void evict(int id) {
    cache.invalidate(id);
  }

  @Override
  public void invalidate(int id) {
    cache.invalidate(id);
  }
}
