package com.soldara.raven.layout.columns.project.testplan;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultProjectTestPlanColumnLayoutManager extends AbstractColumnLayoutManager implements ProjectTestPlanColumnLayoutManager {

  public DefaultProjectTestPlanColumnLayoutManager(RavenUserPreferences userPreferences,
                                                   FieldManagerHelper fieldManagerHelper,
                                                   RavenConfigurationService configurationService) {
    // "project-test-plan" keys the saved layouts. No native columns are offered, only fields.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_PROJECT_TESTPLAN_COLUMN_LAYOUT, "project-test-plan");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    // Field columns are TestSetFieldColumnItem here, not the project column item.
    return new TestSetFieldColumnItem(field);
  }

  @Override
  public void restoreDefaultColumnLayout(ApplicationUser user) {
    // Drops only the saved choice. The next getColumnLayout(user) then returns the global default.
    resetColumnLayout(user);
  }
}
