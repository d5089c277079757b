package com.soldara.raven.requirement.storage;

import com.soldara.raven.RavenComponent;

/**
 * Stores the calculated statuses of requirements by requirement issue id
 */
@RavenComponent
public interface ReqStatusStorage {

  /**
   * The stored value of the requirement; a value without statuses when none is stored
   */
  ReqStorageValue get(Long requirementId);

  /**
   * Keeps the value under the requirement id in place of any earlier one.
   */
  void store(Long requirementId, ReqStorageValue value);

  /**
   * Does nothing when no value is stored.
   */
  void remove(Long requirementId);

  /**
   * Removes the values of all requirements
   */
  void clear();
}
