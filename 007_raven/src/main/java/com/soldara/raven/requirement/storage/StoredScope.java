package com.soldara.raven.requirement.storage;

import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.Objects;

/**
 * Equality of stored scopes: same kind, group and environment. A stored scope also equals the
 * requirement scope it was made from.
 */
abstract class StoredScope implements Scope {

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compared by kind, group and environment only, so two test plan scopes with different ids are
    // equal.
    if (o instanceof Scope) {
      Scope other = (Scope) o;
      return isTestPlan() == other.isTestPlan() && isVersion() == other.isVersion()
          && Objects.equals(getGroupName(), other.getGroupName())
          && Objects.equals(getEnvironment(), other.getEnvironment());
    }
    // A requirement scope is compared by the name of its environment.
    if (o instanceof RequirementScope) {
      RequirementScope<?> other = (RequirementScope<?>) o;
      return isTestPlan() == other.isTestPlan() && isVersion() == other.isVersion()
          && Objects.equals(getGroupName(), other.getGroupName())
          && Objects.equals(getEnvironment(), other.getEnvironment().getName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equality with another Scope, so equal scopes hash alike.
    return Objects.hash(isTestPlan(), isVersion(), getGroupName(), getEnvironment());
  }

  @Override
  public String toString() {
    return (isTestPlan() ? "testplan:" : "version:") + getGroupName() + "@" + getEnvironment();
  }
}
