package com.soldara.raven.layout.columns.project.test;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.project.NativeTestColumnLayoutItem;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps each user's column layout in the user preferences; the default comes from the configuration.
 */
public class DefaultProjectTestColumnLayoutManager extends AbstractColumnLayoutManager implements ProjectTestColumnLayoutManager {

  public DefaultProjectTestColumnLayoutManager(RavenUserPreferences userPreferences,
                                               FieldManagerHelper fieldManagerHelper,
                                               RavenConfigurationService configurationService) {
    // "project-test" is the preferences key of saved layouts. Changing it leaves them unread.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_PROJECT_TEST_COLUMN_LAYOUT, "project-test");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    return new ProjectColumnLayoutItem(field);
  }

  @Override
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    // All native test columns are offered, and each replaces a field of the same id.
    return Arrays.asList(NativeTestColumnLayoutItem.values());
  }

  /**
   * The layout of the logged-in user.
   */
  @Override
  public ColumnLayout getCurrentColumnLayout() {
    // When the logged-in user is null, no preferences are read and the global default is returned.
    return getColumnLayout(UserUtil.getLoggedInUser());
  }
}
