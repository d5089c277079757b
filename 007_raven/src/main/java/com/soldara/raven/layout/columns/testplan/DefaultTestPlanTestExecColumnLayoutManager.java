/*
 * Builds, saves and resets each user's choice of Test Execution columns shown on Test Plans.
 * getAvailableItems gathers every column the user may see, Jira navigable fields wrapped as field
 * items plus the fixed Test Execution columns, keyed by id. buildColumnLayout splits that map into
 * the chosen columns, in the order of the given keys, and the leftover columns sorted by name; the
 * key list comes from user preferences or from configured defaults. saveColumnLayout stores only
 * keys present in the available map.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to handle the Test Execution column layouts of Test Plans
 */
public class DefaultTestPlanTestExecColumnLayoutManager implements TestPlanTestExecColumnLayoutManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTestPlanTestExecColumnLayoutManager.class);

  private final RavenUserPreferences userPreferences;

  private final FieldManagerHelper fieldManagerHelper;

  private final RavenConfigurationService configurationService;

  public DefaultTestPlanTestExecColumnLayoutManager(RavenUserPreferences userPreferences,
                                                   FieldManagerHelper fieldManagerHelper,
                                                   RavenConfigurationService configurationService) {
    this.userPreferences = userPreferences;
    this.fieldManagerHelper = fieldManagerHelper;
    this.configurationService = configurationService;
  }

  @Override
  public ColumnLayout getDefaultColumnLayout(ApplicationUser user) {
    // Global default ids are copied into a new list before building.
    return buildColumnLayout(user, Lists.newArrayList(configurationService.getDefaultTestPlanTestExecColumns()));
  }

  @Override
  public ColumnLayout getDefaultColumnLayout(ApplicationUser user, ActiveContext context) {
    return buildColumnLayout(user, configurationService.getDefaultColumnIds(RavenConfigurationKey.DEFAULT_TESTPLAN_TESTEXEC_COLUMN_LAYOUT, context));
  }

  @Override
  public ColumnLayout getColumnLayout(ApplicationUser user) {
    if (user == null) {
      throw new NullPointerException("User can not be null");
    }

    List<String> preferredKeys = userPreferences.getTestPlanTestExecColumns(user);
    // Only a null list falls back to the configured default; an empty saved list is kept and gives
    // a layout with no chosen columns.
    if (preferredKeys == null) {
      return getDefaultColumnLayout(user);
    }

    return buildColumnLayout(user, preferredKeys);
  }

  private ColumnLayout buildColumnLayout(ApplicationUser user, List<String> columnKeys) {
    Map<String, ColumnLayoutItem> availableKeys = getAvailableItems(user);

    // the issue key is never offered as a column here
    availableKeys.remove(IssueFieldConstants.ISSUE_KEY);

    List<ColumnLayoutItem> selected = new ArrayList<>();
    for (String columnKey : columnKeys) {
      // Removing rather than reading drops repeated keys after the first and leaves only unchosen
      // items for the second list; unknown ids are skipped. E.g. keys [status, test_count, status,
      // foo] give chosen [status, test_count], with every other item left over.
      ColumnLayoutItem item = availableKeys.remove(columnKey);
      if (item != null) {
        selected.add(item);
      }
    }

    // Leftover items are ordered by their resolved display name in natural string order.
    Ordering<ColumnLayoutItem> ordering = Ordering.from(new Comparator<ColumnLayoutItem>() {
      @Override
      public int compare(ColumnLayoutItem p1, ColumnLayoutItem p2) {
        return Ordering.<String>natural().compare(p1.getName(), p2.getName());
      }
    });

    return new ColumnLayout(selected, ordering.sortedCopy(availableKeys.values()));
  }

  @Override
  public void resetColumnLayout(ApplicationUser user) {
    userPreferences.resetTestPlanTestExecColumns(user);
  }

  @Override
  public void saveColumnLayout(ApplicationUser user, List<String> columnKeys) {
    final Map<String, ColumnLayoutItem> availableItems = getAvailableItems(user);
    // Keys keep their given order and duplicates are not removed; the issue key passes this filter
    // when its field is available, though buildColumnLayout later drops it.
    Iterable<String> filteredKeys = Iterables.filter(columnKeys, new Predicate<String>() {
      public boolean isAvailable(String key) {
        return availableItems.containsKey(key);
      }

      @Override
      public boolean apply(String p1) {
        return isAvailable(p1);
      }
    });
    userPreferences.setTestPlanTestExecColumns(user, Lists.newArrayList(filteredKeys));
  }

  private Map<String, ColumnLayoutItem> getAvailableItems(ApplicationUser user) {
    Map<String, ColumnLayoutItem> availableKeys = new HashMap<>();

    try {
      Set<NavigableField> columnFields;

      // A null user gets every navigable field rather than those available to one user.
      if (user != null) {
        columnFields = fieldManagerHelper.getAvailableNavigableFields(user);
      } else {
        columnFields = fieldManagerHelper.getAllAvailableNavigableFields();
      }

      for (NavigableField field : columnFields) {
        availableKeys.put(field.getId(), new TestPlanTestExecFieldColumnItem(field));
      }

      // Fixed columns are put after the fields, so one whose id equals a field's id replaces that
      // field.
      for (TestPlanTestExecColumnItem item : TestPlanTestExecColumnItem.values()) {
        availableKeys.put(item.getId(), item);
      }

    } catch (FieldException e) {
      // On failure the error is logged and the map is returned holding whatever was put before the
      // exception, possibly nothing.
      LOGGER.error("Error getting available column layout items for Test Executions", e);
    }

    return availableKeys;
  }
}
