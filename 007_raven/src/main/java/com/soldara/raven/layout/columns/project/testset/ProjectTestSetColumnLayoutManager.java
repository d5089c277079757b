package com.soldara.raven.layout.columns.project.testset;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.ColumnLayout;
import java.util.List;
import javax.annotation.Nullable;

/**
 * Responsible to handle the Test Set column layouts of the project page
 */
@RavenComponent
public interface ProjectTestSetColumnLayoutManager {

  /**
   * Retrieves the current column layout for the given user.
   * This layout may not be the default one
   *
   * @param user application user
   * @return column layout
   */
  ColumnLayout getColumnLayout(ApplicationUser user);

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
   * Restores the default column layout for the given user.
   *
   * @param user application user
   */
  void restoreDefaultColumnLayout(ApplicationUser user);

  /**
   * Saves the given set of column keys as the user's preferred column layout
   *
   * @param user application user
   * @param columnKeys set of column keys
   */
  void saveColumnLayout(ApplicationUser user, List<String> columnKeys);
}
