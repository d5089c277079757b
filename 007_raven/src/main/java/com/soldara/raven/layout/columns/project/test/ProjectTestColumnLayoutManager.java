package com.soldara.raven.layout.columns.project.test;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.ColumnLayout;
import javax.annotation.Nullable;

/**
 * Responsible to handle the Test column layouts of the project page
 */
@RavenComponent
public interface ProjectTestColumnLayoutManager {

  /**
   * The column layout of the logged in user
   */
  ColumnLayout getCurrentColumnLayout();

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
}
