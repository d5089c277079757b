package com.soldara.raven.datatable;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.soldara.raven.beans.RequirementCompletenessBean;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.wrapper.IssueSearcher;

import java.util.List;
import java.util.Map;

/**
 * The data table for displaying test coverage for requirements.
 * 
 */
public class RequirementCompletenessDataTable extends AbstractDataTable<RequirementCompletenessBean> {

  /*
   * =========================================================================
   * =========================== INSTANCE METHODS ============================
   * =========================================================================
   */

  /**
   * Constructor.
   * 
   * @param customFieldManager Custom field manager
   * @param fieldManager Field manager
   * @param user ApplicationUser
   * @param searcher Searcher
   */
  public RequirementCompletenessDataTable(CustomFieldManager customFieldManager,
                                          FieldManager fieldManager, ApplicationUser user,
                                          IssueSearcher searcher) {
    // entries are identified by their issue id
    super(customFieldManager, fieldManager, user, searcher, RequirementCompletenessBean::getIssueId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  boolean matches(RequirementCompletenessBean entry, String search, Map<String, String> searchColumns) {
    // no filters (incl. search) are supported
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void sortByColumns(List<RequirementCompletenessBean> matching,
      Map<String, String> sortColumns) {
    // single-column sorting is currently supported only
    Map.Entry<String, String> sortColumn = Iterables.getFirst(sortColumns.entrySet(), null);
    // Fails with a NullPointerException when sortColumns is empty, because getFirst then returns
    // null.
    String column = sortColumn.getKey();
    String direction = sortColumn.getValue();
    // Any direction other than "asc", in any case, sorts descending.
    boolean forwardOrder = direction.equalsIgnoreCase("asc");

    matching.sort((a, b) -> {
      int order = 0;

      if (column.equalsIgnoreCase(DataTableColumn.TOTAL.getColumn().getName())) {
        // Counts are compared by subtraction. For example, totals 5 and 3 give 2, so a sorts after
        // b in forward order.
        order = a.getTotal() - b.getTotal();
      } else if (column.equalsIgnoreCase(DataTableColumn.OK.getColumn().getName())) {
        order = a.getOk() - b.getOk();
      } else if (column.equalsIgnoreCase(DataTableColumn.NOK.getColumn().getName())) {
        order = a.getNok() - b.getNok();
      } else if (column.equalsIgnoreCase(DataTableColumn.NOT_RUN.getColumn().getName())) {
        order = a.getNotRun() - b.getNotRun();
      } else if (column.equalsIgnoreCase(DataTableColumn.COMPLETENESS.getColumn().getName())) {
        // Unknown columns leave order at 0, so the list keeps its order, since List.sort is
        // stable.
        order = Double.compare(a.getCompleteness(), b.getCompleteness());
      }

      // invert the order if requested, irrespectively of the column
      return (forwardOrder ? order : -order);
    });
  }

  @Override
  Map<String, Integer> summarize(List<RequirementCompletenessBean> matching) {
    // Summarizing is not applicable for this data table
    return null;
  }

}
