package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultTestTestRunColumnLayoutManager extends AbstractColumnLayoutManager implements TestTestRunColumnLayoutManager {

  /**
   * getNativeItems is not overridden, so the built-in columns are the base class's.
   */
  public DefaultTestTestRunColumnLayoutManager(RavenUserPreferences userPreferences,
                                               FieldManagerHelper fieldManagerHelper,
                                               RavenConfigurationService configurationService) {
    // The default layout is read from DEFAULT_TEST_TESTRUN_COLUMN_LAYOUT in the configuration.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_TEST_TESTRUN_COLUMN_LAYOUT, "test-test-run");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    // Field columns are TestTestRunColumnLayoutItem.
    return new TestTestRunColumnLayoutItem(field);
  }
}
