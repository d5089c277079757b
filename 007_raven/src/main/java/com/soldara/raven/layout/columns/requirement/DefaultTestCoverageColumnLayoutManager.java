package com.soldara.raven.layout.columns.requirement;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.AbstractColumnLayoutManager;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.service.jira.FieldManagerHelper;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each user's Test Coverage columns of requirements in the user preferences; the default layout comes from
 * the configuration, a project's own when the context has one. The Test Run Status field shows the status for the
 * version of the analysis group it is configured with, in every environment, so for any other scope its column
 * is left out of the visible ones.
 */
public class DefaultTestCoverageColumnLayoutManager extends AbstractColumnLayoutManager implements TestCoverageColumnLayoutManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTestCoverageColumnLayoutManager.class);

  /**
   * Read on every check, so a change of the configured Test Run Status version applies at once.
   */
  private final RavenConfiguration configuration;

  public DefaultTestCoverageColumnLayoutManager(RavenUserPreferences userPreferences,
                                                FieldManagerHelper fieldManagerHelper,
                                                RavenConfigurationService configurationService,
                                                RavenConfiguration configuration) {
    super(userPreferences, fieldManagerHelper, configurationService, RavenConfigurationKey.DEFAULT_TEST_COVERAGE_COLUMN_LAYOUT, "test-coverage");
    this.configuration = configuration;
  }

  @Override
  protected ColumnLayoutItem createFieldItem(NavigableField field) {
    return new TestCoverageColumnLayoutItem(field);
  }

  @Override
  protected List<? extends ColumnLayoutItem> getNativeItems() {
    // One built-in item per TestCoverageColumn, built anew on each call.
    return Stream.of(TestCoverageColumn.values()).map(NativeTestCoverageColumnLayoutItem::new).collect(Collectors.toList());
  }

  /**
   * The user's layout, without the Test Run Status column when it does not apply to the scope.
   */
  @Override
  public ColumnLayout getColumnLayout(ApplicationUser user, RequirementScope<?> requirementScope, AnalysisGroup analysisGroup) {
    // Scope filtering is applied to a copy; the user's stored layout is never changed by it.
    ColumnLayout layout = getUserColumnLayout(user);
    if (showTestRunStatus(requirementScope, analysisGroup)) {
      return layout;
    }
    // When the Test Run Status custom field cannot be found, there is nothing to filter and the
    // layout is returned as it is.
    Optional<String> testRunStatusId = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_RUN_STATUS).map(CustomField::getId);
    if (!testRunStatusId.isPresent()) {
      return layout;
    }
    // The column is dropped only from the visible items. It stays among the available ones, so the
    // user's choice is kept for the scopes where it applies.
    List<ColumnLayoutItem> visible = layout.getVisibleColumnLayoutItems().stream()
        .filter(item -> !testRunStatusId.get().equals(item.getId()))
        .collect(Collectors.toList());
    return new ColumnLayout(visible, layout.getAvailableColumnLayoutItems());
  }

  @Override
  public ColumnLayout getUserColumnLayout(ApplicationUser user) {
    // Not scoped, so this layout still holds the Test Run Status column when the user chose it.
    return getColumnLayout(user);
  }

  /**
   * The user's saved sorting, when it sorts by the issue key or by a column visible in the scope.
   */
  @Override
  public Optional<ColumnSortPreferences> getSortingColumn(ApplicationUser user, RequirementScope<?> requirementScope, AnalysisGroup analysisGroup) {
    // No saved sorting is returned as it is.
    Optional<ColumnSortPreferences> sorting = userPreferences.getColumnSortPreferences(user);
    if (!sorting.isPresent()) {
      return sorting;
    }
    // Only columns visible in this scope can sort. For example, a saved sort on Test Run Status
    // under a non-version scope yields an empty result.
    Set<String> sortableIds = getColumnLayout(user, requirementScope, analysisGroup).getVisibleColumnLayoutItems().stream()
        .map(ColumnLayoutItem::getId)
        .collect(Collectors.toSet());
    // The issue key can always sort, though it is not a layout column.
    sortableIds.add(IssueFieldConstants.ISSUE_KEY);
    return sorting.filter(preferences -> {
      boolean visible = sortableIds.contains(preferences.getColumn());
      if (!visible) {
        LOGGER.debug("The Test Coverage sorting column {} is not shown in the scope {}", preferences.getColumn(), requirementScope);
      }
      return visible;
    });
  }

  @Override
  public void resetVisibleColumns(ApplicationUser user) {
    resetColumnLayout(user);
  }

  @Override
  public void saveVisibleColumns(ApplicationUser user, List<String> columnKeys) {
    saveColumnLayout(user, columnKeys);
  }

  /**
   * True for a version scope over every environment analysed by the group the Test Run Status field is configured
   * with; no (or an unknown) configured group means the field shows the status without version.
   */
  @Override
  public boolean showTestRunStatus(RequirementScope<?> requirementScope, AnalysisGroup analysisGroup) {
    // A null scope or group, a scope that is not a version, or a single environment always hides
    // the column.
    if (requirementScope == null || analysisGroup == null || !requirementScope.isVersion()
        || !requirementScope.getEnvironment().isAny()) {
      return false;
    }
    // An unset or unknown configured name gives null, which falls back to NO_VERSION.
    AnalysisGroup configuredGroup = AnalysisGroup.valueByNameOf(configuration.getTestRunStatusVersion());
    // For example, with no group configured, only a NO_VERSION analysis shows the column.
    return Objects.equals(analysisGroup, configuredGroup != null ? configuredGroup : AnalysisGroup.NO_VERSION);
  }
}
