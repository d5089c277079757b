package com.soldara.raven.requirement.storage;

import com.soldara.raven.requirement.ScopedOverallRequirementStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The stored statuses of a requirement, one per scope, and when they were calculated
 */
public class ReqStorageValue {

  private final Set<ScopedOverallRequirementStatus> statuses;
  private final long timestamp;

  private ReqStorageValue(Set<ScopedOverallRequirementStatus> statuses, long timestamp) {
    // Copied into an unmodifiable set, so later changes to the caller's set do not reach the
    // value.
    this.statuses = Collections.unmodifiableSet(new HashSet<>(statuses));
    this.timestamp = timestamp;
  }

  public static ReqStorageValue build(Set<ScopedOverallRequirementStatus> statuses, long timestamp) {
    // A null set is kept as an empty one, so getStatuses never returns null.
    return new ReqStorageValue(statuses != null ? statuses : Collections.emptySet(), timestamp);
  }

  public Set<ScopedOverallRequirementStatus> getStatuses() {
    return statuses;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
