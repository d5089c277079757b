package com.soldara.raven.layout.columns;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Ordering;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared work of the column layout managers. The columns on offer are the navigable fields the user may see plus
 * the layout's built-in columns; a user's choice is kept in the user preferences under the layout's name, and the
 * default layout is the one configured for the context.
 */
public abstract class AbstractColumnLayoutManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractColumnLayoutManager.class);

  protected final RavenUserPreferences userPreferences;

  protected final FieldManagerHelper fieldManagerHelper;

  protected final RavenConfigurationService configurationService;

  /**
   * Configuration key of the default layout. It is looked up on each default request and never
   * cached here.
   */
  private final RavenConfigurationKey defaultLayoutKey;

  /**
   * Key of the user's saved choice in the preferences. Renaming it leaves already saved layouts
   * unread.
   */
  private final String layoutName;

  protected AbstractColumnLayoutManager(RavenUserPreferences userPreferences,
                                        FieldManagerHelper fieldManagerHelper,
                                        RavenConfigurationService configurationService,
                                        RavenConfigurationKey defaultLayoutKey,
                                        String layoutName) {
    this.userPreferences = userPreferences;
    this.fieldManagerHelper = fieldManagerHelper;
    this.configurationService = configurationService;
    this.defaultLayoutKey = defaultLayoutKey;
    this.layoutName = layoutName;
  }

  /**
   * The column item of this layout for a navigable field.
   */
  protected abstract ColumnLayoutItem createFieldItem(NavigableField field);

  /**
   * The built-in columns of this layout, not backed by fields.
   */
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    return Collections.emptyList();
  }

  /**
   * The user's saved layout, else the global default. An anonymous user gets the default.
   */
  public ColumnLayout getColumnLayout(ApplicationUser user) {
    return getColumnLayout(user, ActiveContext.global());
  }

  /**
   * The user's saved layout, else the default of the context.
   */
  protected ColumnLayout getColumnLayout(ApplicationUser user, ActiveContext context) {
    // Null means nothing was saved. A saved empty list is kept as it is, so it shows no selected
    // columns instead of the default.
    List<String> preferredKeys = user == null ? null : userPreferences.getColumns(user, layoutName);
    if (preferredKeys == null) {
      return getDefaultColumnLayout(user, context);
    }
    return buildColumnLayout(user, preferredKeys);
  }

  public ColumnLayout getDefaultColumnLayout(@Nullable ApplicationUser user) {
    return getDefaultColumnLayout(user, ActiveContext.global());
  }

  /**
   * Built from the current set of fields, so configured ids the user cannot see, or that no longer
   * exist, are dropped.
   */
  public ColumnLayout getDefaultColumnLayout(@Nullable ApplicationUser user, ActiveContext context) {
    return buildColumnLayout(user, configurationService.getDefaultColumnIds(defaultLayoutKey, context));
  }

  public void resetColumnLayout(ApplicationUser user) {
    userPreferences.resetColumns(user, layoutName);
  }

  /**
   * Keys not available to the user are dropped; the order of the others is kept.
   */
  public void saveColumnLayout(ApplicationUser user, List<String> columnKeys) {
    // Checked against the fields this user may see now. Repeated keys are stored as given, and the
    // build later skips them.
    Map<String, ColumnLayoutItem> availableItems = getAvailableItems(user);
    userPreferences.setColumns(user, layoutName,
        columnKeys.stream().filter(availableItems::containsKey).collect(Collectors.toList()));
  }

  /**
   * Selected columns keep the order of columnKeys; unknown or repeated keys are skipped. The remaining columns are
   * the available ones, sorted by their display name. The issue key is always shown, so it is no column here.
   */
  protected ColumnLayout buildColumnLayout(@Nullable ApplicationUser user, List<String> columnKeys) {
    Map<String, ColumnLayoutItem> availableItems = getAvailableItems(user);
    // Removed before matching, so a saved or configured issue key appears in neither list.
    availableItems.remove(IssueFieldConstants.ISSUE_KEY);

    List<ColumnLayoutItem> selected = new ArrayList<>();
    for (String columnKey : columnKeys) {
      // The item is removed rather than read, so a repeated key finds nothing the second time.
      // Whatever is left becomes the available list. For keys [status, status, foo] with foo
      // unknown, the visible list is [status].
      ColumnLayoutItem item = availableItems.remove(columnKey);
      if (item != null) {
        selected.add(item);
      }
    }
    // Items with the same name keep map order, since sortedCopy is stable. A null name throws
    // during the sort.
    Ordering<ColumnLayoutItem> byName = Ordering.natural().onResultOf(ColumnLayoutItem::getName);
    return new ColumnLayout(selected, byName.sortedCopy(availableItems.values()));
  }

  /**
   * Fields by id, then the built-in columns, which replace a field of the same id. A FieldException is logged and
   * the items collected so far are returned.
   */
  protected Map<String, ColumnLayoutItem> getAvailableItems(@Nullable ApplicationUser user) {
    // A new map is made on every call, so callers may remove entries from it. Insertion order
    // follows the field set.
    Map<String, ColumnLayoutItem> availableItems = new LinkedHashMap<>();
    try {
      // Anonymous callers get every navigable field instead of a set filtered for a user.
      Set<NavigableField> fields = user != null
          ? fieldManagerHelper.getAvailableNavigableFields(user)
          : fieldManagerHelper.getAllAvailableNavigableFields();
      for (NavigableField field : fields) {
        availableItems.put(field.getId(), createFieldItem(field));
      }
    } catch (FieldException e) {
      LOGGER.error("Error getting available column layout items for the layout {}", layoutName, e);
    }
    // Added even after a FieldException. Putting an id that already exists swaps the item but
    // keeps its place in the map.
    for (ColumnLayoutItem item : getNativeItems()) {
      availableItems.put(item.getId(), item);
    }
    return availableItems;
  }
}
