package com.soldara.raven.layout.columns.testrun;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.atlassian.jira.project.Project;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import java.util.Optional;

/**
 * Responsible to handle the Test Run column layouts of Test Executions
 */
@RavenComponent
public interface TestRunColumnLayoutManager {

  /**
   * Retrieves the current column layout for the given user.
   * This layout may not be the default one
   *
   * @param user application user
   * @return column layout
   */
  ColumnLayout getColumnLayout(ApplicationUser user);

  /**
   * The column layout of the given user for the Test Runs of a project
   */
  ColumnLayout getColumnLayout(ApplicationUser user, Project project);

  /**
   * The default column layout, from configuration
   */
  ColumnLayout getDefaultColumnLayout();

  /**
   * The default column layout stored for the given context: a project's own when it has one, else the global one.
   *
   * @param context the configuration context
   * @return a column layout
   */
  ColumnLayout getDefaultColumnLayout(ActiveContext context);

  /**
   * The sorting of the logged in user, if any
   */
  Optional<ColumnSortPreferences> getSortPreferences();

  /**
   * Saves the sorting of the logged in user
   */
  void saveSortPreferences(ColumnSortPreferences sortPreferences);
}
