package com.soldara.raven.requirement.storage;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.opensymphony.module.propertyset.PropertySet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one snapshot of the stored statuses of a requirement per day, as JSON text in a property set
 * of its own, under the requirement issue id and the day. A later snapshot of the same day replaces
 * the earlier one.
 */
public class ReqHistStatusManagerImpl implements ReqHistStatusManager {

  private static final Logger logger = LoggerFactory.getLogger(ReqHistStatusManagerImpl.class);

  private static final String ENTITY_NAME = "com.soldara.raven.requirement-status-history";
  /**
   * One fixed entity id, so every requirement's snapshots share a single property set, told apart
   * by key.
   */
  private static final long ENTITY_ID = 12345678987654321L;
  private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

  private final ReqStatusStorage statusStorage;
  private final Supplier<PropertySet> propertySet;

  public ReqHistStatusManagerImpl(ReqStatusStorage statusStorage, JiraPropertySetFactory propertySetFactory) {
    this.statusStorage = statusStorage;
    // Memoized, so the caching property set is built on first use and then reused, rather than in
    // the constructor.
    this.propertySet = Suppliers.memoize(() -> propertySetFactory.buildCachingPropertySet(ENTITY_NAME, ENTITY_ID, false));
  }

  @Override
  public void saveStatusSnapshot(DateTime time, Long requirementId) {
    final ReqStorageValue current = statusStorage.get(requirementId);
    // The statuses are read now from storage; the given time only stamps the snapshot and picks
    // the day.
    final ReqStorageValue snapshot = ReqStorageValue.build(current.getStatuses(), time.getMillis());
    // The key is the requirement id, a dot, then the day as yyyy-MM-dd. The day is taken in the
    // DateTime's own zone, so the same instant can fall on different days in different zones.
    final String key = requirementId + "." + DAY_FORMATTER.print(time);
    // setText overwrites an existing key, which is what makes a later same-day snapshot replace
    // the earlier one.
    store().setText(key, ReqStatusStorageImpl.toJson(snapshot));
    logger.debug("Saved the status snapshot {} with {} scopes", key, snapshot.getStatuses().size());
  }

  private PropertySet store() {
    return propertySet.get();
  }
}
