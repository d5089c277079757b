package com.soldara.raven.layout.columns.issuesearch.impl;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.issuesearch.IssueSearchColumnLayoutItem;
import com.soldara.raven.layout.columns.testexec.NativeTestExecTestColumnLayoutItem;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.rest.internal.testexecution.TestExecutionTestsType;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The column layouts of the issue search of each Raven issue type. A user's choice is kept per issue type; the
 * default comes from the configuration of that issue type. In the tests tab of a Test Execution the test version
 * column is offered as well.
 */
public class IssueSearchColumnLayoutManagerImpl {

  /**
   * One layout per issue type, all built in the constructor, so a lookup never misses for a known
   * type.
   */
  private final Map<RavenIssueType, IssueTypeColumnLayout> layouts = new EnumMap<>(RavenIssueType.class);

  /**
   * The same per issue type, plus the native Test Execution test columns.
   */
  private final Map<RavenIssueType, IssueTypeColumnLayout> testExecutionTestsLayouts = new EnumMap<>(RavenIssueType.class);

  public IssueSearchColumnLayoutManagerImpl(RavenUserPreferences userPreferences,
                                            FieldManagerHelper fieldManagerHelper,
                                            RavenConfigurationService configurationService) {
    for (RavenIssueType issueType : RavenIssueType.values()) {
      // Both forms get the same layout name, for example "issue-search.test" for TEST, so they
      // read and write one saved choice.
      layouts.put(issueType, new IssueTypeColumnLayout(userPreferences, fieldManagerHelper, configurationService,
          issueType, false));
      testExecutionTestsLayouts.put(issueType, new IssueTypeColumnLayout(userPreferences, fieldManagerHelper,
          configurationService, issueType, true));
    }
  }

  public ColumnLayout getColumnLayout(ApplicationUser user, RavenIssueType issueType,
                                      @Nullable TestExecutionTestsType filterBy) {
    return layout(issueType, filterBy).getColumnLayout(user);
  }

  /**
   * Always the plain form, whichever page asks.
   */
  public ColumnLayout getIssueTypeColumnLayout(ApplicationUser user, RavenIssueType issueType) {
    return layout(issueType, null).getColumnLayout(user);
  }

  public void resetColumnLayout(ApplicationUser user, RavenIssueType issueType) {
    // The plain form is enough here: the name is shared, so this also clears the choice of the
    // tests form.
    layout(issueType, null).resetColumnLayout(user);
  }

  public void saveColumnLayout(ApplicationUser user, List<String> columnKeys, RavenIssueType issueType,
                               @Nullable TestExecutionTestsType filterBy) {
    // Saving through the plain form drops native column keys. Since the choice is shared, those
    // columns then vanish from the tests form too.
    layout(issueType, filterBy).saveColumnLayout(user, columnKeys);
  }

  private IssueTypeColumnLayout layout(RavenIssueType issueType, @Nullable TestExecutionTestsType filterBy) {
    // Only TEST_EXECUTION_TESTS picks the extended form. Null or any other value picks the plain
    // one.
    return filterBy == TestExecutionTestsType.TEST_EXECUTION_TESTS
        ? testExecutionTestsLayouts.get(issueType)
        : layouts.get(issueType);
  }

  private static RavenConfigurationKey defaultLayoutKey(RavenIssueType issueType) {
    switch (issueType) {
      case PRECONDITION:
        return RavenConfigurationKey.DEFAULT_PRE_CONDITION_ISSUE_SEARCH_COLUMN_LAYOUT;
      case TESTSET:
        return RavenConfigurationKey.DEFAULT_TEST_SET_ISSUE_SEARCH_COLUMN_LAYOUT;
      case TESTEXECUTION:
        return RavenConfigurationKey.DEFAULT_TEST_EXECUTION_ISSUE_SEARCH_COLUMN_LAYOUT;
      case SUBTASKTESTEXECUTION:
        return RavenConfigurationKey.DEFAULT_SUB_TEST_EXECUTION_ISSUE_SEARCH_COLUMN_LAYOUT;
      case TESTPLAN:
        return RavenConfigurationKey.DEFAULT_TEST_PLAN_ISSUE_SEARCH_COLUMN_LAYOUT;
      case TEST:
      // TEST and any type not listed above share the Test default.
      default:
        return RavenConfigurationKey.DEFAULT_TEST_ISSUE_SEARCH_COLUMN_LAYOUT;
    }
  }

  /**
   * The layout of one issue type; both forms of an issue type share the user's choice and the default.
   */
  private static final class IssueTypeColumnLayout extends AbstractColumnLayoutManager {

    private final boolean withTestExecutionColumns;

    private IssueTypeColumnLayout(RavenUserPreferences userPreferences, FieldManagerHelper fieldManagerHelper,
                                  RavenConfigurationService configurationService, RavenIssueType issueType,
                                  boolean withTestExecutionColumns) {
      super(userPreferences, fieldManagerHelper, configurationService, defaultLayoutKey(issueType),
          "issue-search." + issueType.name().toLowerCase());
      this.withTestExecutionColumns = withTestExecutionColumns;
    }

    @Override
    protected ColumnLayoutItem createFieldItem(NavigableField field) {
      return new IssueSearchColumnLayoutItem(field);
    }

    @Override
    protected List<? extends ColumnLayoutItem> getNativeItems() {
      // Native items are added after the fields and replace a field of the same id.
      return withTestExecutionColumns
          ? Arrays.asList(NativeTestExecTestColumnLayoutItem.values())
          : Collections.emptyList();
    }
  }
}
