package com.soldara.raven.layout.columns.testrun;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.testexec.NativeTestExecTestColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.service.jira.FieldManagerHelper;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Keeps each user's column layout and sorting of the Test Runs of a Test Execution in the user preferences; the
 * default layout comes from the configuration, a project's own when the project has one.
 */
public class DefaultTestRunColumnLayoutManager extends AbstractColumnLayoutManager implements TestRunColumnLayoutManager {

  public DefaultTestRunColumnLayoutManager(RavenUserPreferences userPreferences,
                                           FieldManagerHelper fieldManagerHelper,
                                           RavenConfigurationService configurationService) {
    // Hands the base class the configuration key of this layout's default and this layout's own
    // name; the Test Set manager passes a different pair.
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_TESTEXEC_TESTRUN_COLUMN_LAYOUT, "test-exec-test-run");
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    // Each Jira navigable field offered as a column is wrapped as a Test Run column item.
    return new TestRunColumnLayoutItem(field);
  }

  @Override
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    // Test Run columns come first, then the Test Execution test columns; a fresh ArrayList is
    // needed because Arrays.asList cannot grow.
    List<ColumnLayoutItem> items = new ArrayList<>(Arrays.asList(NativeTestRunColumnLayoutItem.values()));
    items.addAll(Arrays.asList(NativeTestExecTestColumnLayoutItem.values()));
    return items;
  }

  @Override
  public ColumnLayout getColumnLayout(ApplicationUser user, Project project) {
    // A project's layout is the layout of that project's context, so a project's own default
    // applies when it has one.
    return getColumnLayout(user, ActiveContext.forProject(project));
  }

  @Override
  public ColumnLayout getDefaultColumnLayout() {
    // With no user argument, the default is resolved for the logged-in user.
    return getDefaultColumnLayout(UserUtil.getLoggedInUser());
  }

  @Override
  public ColumnLayout getDefaultColumnLayout(ActiveContext context) {
    return getDefaultColumnLayout(UserUtil.getLoggedInUser(), context);
  }

  @Override
  public Optional<ColumnSortPreferences> getSortPreferences() {
    // Sorting is kept per logged-in user only and is shared across projects, unlike the layout.
    return userPreferences.getColumnSortPreferences(UserUtil.getLoggedInUser());
  }

  @Override
  public void saveSortPreferences(ColumnSortPreferences sortPreferences) {
    userPreferences.saveColumnSortPreferences(UserUtil.getLoggedInUser(), sortPreferences);
  }
}
