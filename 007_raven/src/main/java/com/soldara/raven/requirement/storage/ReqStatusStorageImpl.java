package com.soldara.raven.requirement.storage;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.opensymphony.module.propertyset.PropertySet;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.ScopedOverallRequirementStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the stored statuses of each requirement as JSON text in a property set of its own, one
 * property per requirement issue id.
 */
public class ReqStatusStorageImpl implements ReqStatusStorage {

  private static final Logger logger = LoggerFactory.getLogger(ReqStatusStorageImpl.class);

  /**
   * The name and id of the property set the values live in; changing either leaves values stored
   * under the old ones unread.
   */
  private static final String ENTITY_NAME = "com.soldara.raven.requirement-status";
  private static final long ENTITY_ID = 12345678987654321L;
  private static final Gson GSON = new Gson();

  private final Supplier<PropertySet> propertySet;

  public ReqStatusStorageImpl(JiraPropertySetFactory propertySetFactory) {
    // Memoized so the property set is built once, on first use, not in the constructor.
    this.propertySet = Suppliers.memoize(() -> propertySetFactory.buildCachingPropertySet(ENTITY_NAME, ENTITY_ID, true));
  }

  @Override
  public ReqStorageValue get(Long requirementId) {
    final PropertySet store = store();
    // String.valueOf gives "null" for a null id, so the key can be made before the null check
    // without failing.
    final String key = String.valueOf(requirementId);
    if (requirementId == null || !store.exists(key)) {
      return ReqStorageValue.build(Collections.emptySet(), 0L);
    }
    try {
      return fromJson(store.getText(key));
    } catch (JsonParseException e) {
      logger.warn("The stored statuses of requirement {} could not be read", requirementId, e);
      return ReqStorageValue.build(Collections.emptySet(), 0L);
    }
  }

  @Override
  public void store(Long requirementId, ReqStorageValue value) {
    // Overwrites any earlier text kept for the id.
    store().setText(String.valueOf(requirementId), toJson(value));
  }

  @Override
  public void remove(Long requirementId) {
    final PropertySet store = store();
    final String key = String.valueOf(requirementId);
    if (store.exists(key)) {
      store.remove(key);
    }
  }

  @Override
  public void clear() {
    final PropertySet store = store();
    // The keys are copied before any is removed, so the loop does not walk the collection it
    // changes.
    final List<Object> keys = new ArrayList<>(store.getKeys());
    for (Object key : keys) {
      store.remove((String) key);
    }
    logger.debug("Removed the stored statuses of {} requirements", keys.size());
  }

  /**
   * The JSON text a value is kept as
   */
  static String toJson(ReqStorageValue value) {
    // Statuses are written as a list, in the iteration order of the value's set.
    final StoredValue stored = new StoredValue();
    stored.timestamp = value.getTimestamp();
    stored.statuses = new ArrayList<>();
    for (ScopedOverallRequirementStatus status : value.getStatuses()) {
      stored.statuses.add(StoredStatus.of(status));
    }
    return GSON.toJson(stored);
  }

  /**
   * The value kept as the given JSON text; a value without statuses for no text
   */
  static ReqStorageValue fromJson(String json) {
    // Gson gives null for null or empty text, read here as no statuses.
    final StoredValue stored = GSON.fromJson(json, StoredValue.class);
    if (stored == null) {
      return ReqStorageValue.build(Collections.emptySet(), 0L);
    }
    // A set, so stored statuses that are equal are kept once.
    final Set<ScopedOverallRequirementStatus> statuses = new HashSet<>();
    // A text without a statuses field leaves the list null; a missing timestamp reads as 0.
    if (stored.statuses != null) {
      for (StoredStatus status : stored.statuses) {
        statuses.add(status.toStatus());
      }
    }
    return ReqStorageValue.build(statuses, stored.timestamp);
  }

  private PropertySet store() {
    return propertySet.get();
  }

  /**
   * The JSON form of a stored value
   */
  private static final class StoredValue {
    private long timestamp;
    private List<StoredStatus> statuses;
  }

  /**
   * The JSON form of a scope with its four statuses
   */
  private static final class StoredStatus {
    /**
     * This flag, not the id, decides which kind of scope is rebuilt.
     */
    private boolean testPlan;
    private String group;
    /**
     * Set only for test plan scopes; null for version scopes.
     */
    private Long testPlanId;
    private String environment;
    private String latest;
    private String latestFinal;
    private String explicitFinal;
    private String explicitNonFinal;

    static StoredStatus of(ScopedOverallRequirementStatus status) {
      final StoredStatus stored = new StoredStatus();
      final Scope scope = status.getScope();
      stored.testPlan = scope.isTestPlan();
      stored.group = scope.getGroupName();
      stored.environment = scope.getEnvironment();
      if (scope instanceof ScopedStatusUpdater) {
        stored.testPlanId = ((ScopedStatusUpdater) scope).getTestPlanId();
      }
      stored.latest = name(status.getLatest());
      stored.latestFinal = name(status.getLatestFinal());
      stored.explicitFinal = name(status.getExplicitFinal());
      stored.explicitNonFinal = name(status.getExplicitNonFinal());
      return stored;
    }

    ScopedOverallRequirementStatus toStatus() {
      // A test plan stored without an id comes back as a test plan scope with a null id.
      final Scope scope = testPlan
          ? ScopedStatusUpdater.builder().testPlanKey(group).testPlanId(testPlanId).environment(environment).build()
          : StoredVersionScope.builder().group(group).environment(TestEnvironment.of(environment)).build();
      return ScopedOverallRequirementStatus.builder()
          .scope(scope)
          .latest(RequirementStatus.valueByName(latest))
          .latestFinal(RequirementStatus.valueByName(latestFinal))
          .explicitFinal(RequirementStatus.valueByName(explicitFinal))
          .explicitNonFinal(RequirementStatus.valueByName(explicitNonFinal))
          .build();
    }

    /**
     * Null statuses stay null fields, which Gson leaves out of the text by default.
     */
    private static String name(RequirementStatus status) {
      return status != null ? status.name() : null;
    }
  }
}
