/*
 * Filters and sorts in-memory test run adapters for a data table on top of AbstractDataTable,
 * identifying each entry by its test issue id. matches rejects a run at the first failed check:
 * the test set link, then the TestRunFiltersHelper checks for status, executor, assignee, dates
 * and defects, then components. Sorting uses only the first sort column and supports rank and
 * status. summarize maps each test issue key to its run id.
 */
package com.soldara.raven.datatable;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.datatable.dynamicfilter.TestRunFiltersHelper;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.wrapper.IssueSearcher;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRunDataTable extends AbstractDataTable<TestRunAdapter> {

  private final IssueManager issueManager;
  private final RavenIssueLinkManager issueLinkManager;
  private final TestStatusManager statusManager;
  private final TestRunFiltersHelper filtersHelper;

  private static final String ASC = "asc";

  public TestRunDataTable(CustomFieldManager customFieldManager,
      IssueManager issueManager,
      FieldManager fieldManager,
      RavenIssueLinkManager issueLinkManager,
      ApplicationUser user,
      TestStatusManager statusManager,
      IssueSearcher searcher,
      TestRunFiltersHelper filtersHelper) {
    
    // Entries are identified by the id of their run's test issue.
    super(customFieldManager, fieldManager, user, searcher, adapter -> adapter.getTestRun().getTestIssueId());
    this.issueManager = issueManager;
    this.issueLinkManager = issueLinkManager;
    this.statusManager = statusManager;
    this.filtersHelper = filtersHelper;
  }

  @Override
  boolean matches(TestRunAdapter run, String search, Map<String,String> filters) {

    // the test must be linked to the selected test set, if any
    if(filters.containsKey(TestExecFilterProps.TESTSET.getName())) {
      String testSetIssueWrapper = filters.get(TestExecFilterProps.TESTSET.getName());
      if(!StringUtils.isEmpty(testSetIssueWrapper)) {
        // The value is looked up as an issue key. If it names no created issue, the link check is
        // skipped and the run goes on to the other filters.
        Issue testSetIssue = issueManager.getIssueObject(testSetIssueWrapper);
        if(testSetIssue != null && testSetIssue.isCreated()) {
          Issue testIssue = run.getTestIssue();
          if(testSetIssue.isCreated()) {
            if(issueLinkManager.getIssueLink(testSetIssue, testIssue, RavenIssueLinkType.TESTSET_TEST) == null) return false;
          } else {
            return false;
          }
        }
      }
    }

    TestRun tr = run.getTestRun();
    // Each helper check reads its own entry from filters, and the first that fails rejects the run
    // without evaluating the rest.
    if(!filtersHelper.matchesStatus(tr, filters)) return false;
    if(!filtersHelper.matchesExecutedBy(tr, filters)) return false;
    if(!filtersHelper.matchesAssignee(tr, filters)) return false;
    if(!filtersHelper.matchesStartedDate(tr, filters)) return false;
    if(!filtersHelper.matchesFinishedDate(tr, filters)) return false;
    if(!filtersHelper.matchesDefects(tr, filters)) return false;

    if(filters.containsKey(TestExecFilterProps.COMPONENT.getName())) {

      // The filter is a comma-separated list of names, and the run matches if its test issue has
      // any one of them; e.g. "UI,API" accepts a test in component API. A test without components
      // is rejected. This check comes last, so its result is returned directly.
      List<String> selectedComponents = Lists.newArrayList(filters.get(TestExecFilterProps.COMPONENT.getName()).split(","));
      if(CollectionUtils.isNotEmpty(selectedComponents)) {
        List<String> componentNames = run.getTestIssue().getComponents().stream().map(ProjectComponent::getName).collect(Collectors.toList());
        if(componentNames.isEmpty()) return false;
        return selectedComponents.stream().anyMatch(componentNames::contains);
      }
    }
    return true;
  }

  @Override
  protected void sortByColumns(List<TestRunAdapter> matching, Map<String, String> sortColumns) {
    // Null or empty sort columns leave the list in its incoming order.
    if(MapUtils.isEmpty(sortColumns)) return;

    // Only the first entry the map iterates is used; further sort columns are ignored.
    Map.Entry<String, String> sortColumn = sortColumns.entrySet().iterator().next();
    sortBy(sortColumn.getKey(), sortColumn.getValue(), matching);
  }

  private void sortBy(String column, String direction, List<TestRunAdapter> runs) {
    // Columns without a comparator leave the list unchanged.
    comparatorFor(column).ifPresent(comparator -> applySort(comparator, direction, runs));
  }

  private void applySort(Comparator<TestRunAdapter> comparator, String direction, List<TestRunAdapter> runs) {
    runs.sort(orient(comparator, direction));
  }

  private Optional<Comparator<TestRunAdapter>> comparatorFor(String column) {
    if (isColumn(column, DataTableColumn.RANK)) {
      return Optional.of(Comparator.comparingInt(adapter -> adapter.getTestRun().getRank()));
    } else if (isColumn(column, DataTableColumn.STATUS)) {
      // Sorts by the display name of the run's status, with the run id breaking ties so that runs
      // sharing a status keep a fixed order.
      Comparator<TestRunAdapter> byStatus = Comparator.comparing(atr -> statusManager.getStatus(atr.getTestRun().getStatus()).getName());
      Comparator<TestRunAdapter> byId = Comparator.comparingInt(atr -> atr.getTestRun().getID());
      return Optional.of(byStatus.thenComparing(byId));
    }

    return Optional.empty();
  }

  private <T> Comparator<T> orient(Comparator<T> comparator, String direction) {
    // Only "asc" in any case keeps ascending order; any other direction, including null, reverses
    // it.
    return StringUtils.equalsIgnoreCase(direction, ASC) ? comparator : comparator.reversed();
  }

  private boolean isColumn(String column, DataTableColumn testRunColumn) {
    // Column names are compared case-sensitively, unlike the direction.
    return StringUtils.equals(column, testRunColumn.getColumn().getName());
  }

  @Override
  Map<String, Integer> summarize(List<TestRunAdapter> testRuns) {
    // Keyed by test issue key in first-seen order; if two runs share a test issue, the later run's
    // id replaces the earlier one and the key keeps its position.
    Map<String, Integer> aggregates = new LinkedHashMap<String, Integer>();
    for (TestRunAdapter rs : testRuns) {
      aggregates.put(rs.getTestIssue().getKey(), rs.getTestRun().getID());
    }
    return aggregates;
  }

}
