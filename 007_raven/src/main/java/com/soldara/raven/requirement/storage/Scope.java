package com.soldara.raven.requirement.storage;

/**
 * The scope a stored requirement status belongs to: a version (by name) or a test plan (by key), in
 * an environment
 */
public interface Scope {

  /**
   * The version name or the test plan key; empty for all versions
   */
  String getGroupName();

  /**
   * The environment name; null for any environment, empty for none
   */
  String getEnvironment();

  /**
   * For ScopedStatusUpdater and StoredVersionScope exactly one of isTestPlan and isVersion is
   * true.
   */
  boolean isTestPlan();

  boolean isVersion();
}
