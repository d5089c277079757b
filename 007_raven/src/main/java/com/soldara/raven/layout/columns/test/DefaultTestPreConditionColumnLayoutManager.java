package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.List;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultTestPreConditionColumnLayoutManager extends AbstractColumnLayoutManager implements TestPreConditionColumnLayoutManager {

  /**
   * getNativeItems is not overridden, so the built-in columns are the base class's.
   */
  public DefaultTestPreConditionColumnLayoutManager(RavenUserPreferences userPreferences,
                                                    FieldManagerHelper fieldManagerHelper,
                                                    RavenConfigurationService configurationService) {
    // The default layout is read from DEFAULT_TEST_PRECONDITION_COLUMN_LAYOUT in the
    // configuration.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_TEST_PRECONDITION_COLUMN_LAYOUT, "test-precondition");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    // Field columns are TestSetFieldColumnItemTwo, the type its renderer takes.
    return new TestSetFieldColumnItemTwo(field);
  }

  @Override
  public void restoreDefaultColumnLayout(ApplicationUser user) {
    // Restoring the default is the base class reset under the interface's name.
    resetColumnLayout(user);
  }

  @Override
  public void storeUserColumnLayout(ApplicationUser user, List<String> columnKeys) {
    // Storing is the base class save under the interface's name.
    saveColumnLayout(user, columnKeys);
  }
}
