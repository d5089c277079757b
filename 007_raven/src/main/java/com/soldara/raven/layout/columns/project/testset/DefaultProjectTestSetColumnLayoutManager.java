package com.soldara.raven.layout.columns.project.testset;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;
import com.soldara.raven.layout.columns.test.NativeProjectTestSetColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultProjectTestSetColumnLayoutManager extends AbstractColumnLayoutManager implements ProjectTestSetColumnLayoutManager {

  /**
   * Field columns are ProjectColumnLayoutItem and built-in columns come from
   * NativeProjectTestSetColumnLayoutItem.
   */
  public DefaultProjectTestSetColumnLayoutManager(RavenUserPreferences userPreferences,
                                                  FieldManagerHelper fieldManagerHelper,
                                                  RavenConfigurationService configurationService) {
    // The default layout is read from DEFAULT_PROJECT_TESTSET_COLUMN_LAYOUT in the configuration.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_PROJECT_TESTSET_COLUMN_LAYOUT, "project-test-set");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    return new ProjectColumnLayoutItem(field);
  }

  @Override
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    // Built-in columns are listed in the declaration order of the enum.
    return Arrays.asList(NativeProjectTestSetColumnLayoutItem.values());
  }

  @Override
  public void restoreDefaultColumnLayout(ApplicationUser user) {
    // Restoring the default is the base class reset; the interface only names it differently.
    resetColumnLayout(user);
  }
}
