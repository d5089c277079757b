package com.soldara.raven.layout.columns.requirement;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.requirement.scope.RequirementScope;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

/**
 * Responsible to handle the Test Coverage column layouts of requirements
 */
@RavenComponent
public interface TestCoverageColumnLayoutManager {

  /**
   * The column layout of the given user for the given scope and analysis group
   */
  ColumnLayout getColumnLayout(ApplicationUser user, RequirementScope<?> requirementScope, AnalysisGroup analysisGroup);

  /**
   * The column layout of the given user, whatever the scope
   */
  ColumnLayout getUserColumnLayout(ApplicationUser user);

  /**
   * The default column layout. Might be based on configuration or on some other internal logic
   *
   * @param user application user requesting default column layout. Might be null for anonymous requests
   * @return a column layout
   */
  ColumnLayout getDefaultColumnLayout(@Nullable ApplicationUser user);

  /**
   * The default column layout stored for the given context: a project's own when it has one, else the global one.
   *
   * @param user application user requesting default column layout. Might be null for anonymous requests
   * @param context the configuration context
   * @return a column layout
   */
  ColumnLayout getDefaultColumnLayout(@Nullable ApplicationUser user, ActiveContext context);

  /**
   * The sorting column of the given user for the given scope and analysis group, if any
   */
  Optional<ColumnSortPreferences> getSortingColumn(ApplicationUser user, RequirementScope<?> requirementScope, AnalysisGroup analysisGroup);

  /**
   * Resets the visible columns of the given user to the default ones
   */
  void resetVisibleColumns(ApplicationUser user);

  /**
   * Saves the given column keys as the visible columns of the given user
   */
  void saveVisibleColumns(ApplicationUser user, List<String> columnKeys);

  /**
   * Whether the test run status column applies to the given scope and analysis group
   */
  boolean showTestRunStatus(RequirementScope<?> requirementScope, AnalysisGroup analysisGroup);
}
