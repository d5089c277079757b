package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultTestPlanTestColumnLayoutManager extends AbstractColumnLayoutManager implements TestPlanTestColumnLayoutManager {

  /**
   * The interface's resetColumnLayout and saveColumnLayout are served by the base class as they
   * are, so no adapters are needed.
   */
  public DefaultTestPlanTestColumnLayoutManager(RavenUserPreferences userPreferences,
                                                FieldManagerHelper fieldManagerHelper,
                                                RavenConfigurationService configurationService) {
    // The default layout is read from DEFAULT_TESTPLAN_TEST_COLUMN_LAYOUT in the configuration.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_TESTPLAN_TEST_COLUMN_LAYOUT, "test-plan-test");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    // Field columns are ProjectTestPlanColumnLayoutItem.
    return new ProjectTestPlanColumnLayoutItem(field);
  }

  @Override
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    // Built-in columns are the TestPlanColumnItem values, in declaration order.
    return Arrays.asList(TestPlanColumnItem.values());
  }
}
