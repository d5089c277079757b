package com.soldara.raven.reports.groupedtestruns.grouping;

import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Optional;

/**
 * Lists the fields test runs can be grouped by in the test runs summary chart
 */
@RavenComponent
public interface GroupingProvider {

  /**
   * The grouping field with the given id, of any kind; empty when there is none
   */
  Optional<GroupingField> findGroupingField(String fieldId);

  /**
   * The fields of the test runs themselves: assignee, executed by, status
   */
  List<GroupingField> getTestRunFields();

  /**
   * The fields of the runs' tests: test type, test version
   */
  List<GroupingField> getTestFields();

  /**
   * The system fields of the runs' test issues
   */
  List<GroupingField> getIssueFields();

  /**
   * The custom fields
   */
  List<GroupingField> getCustomFields();

  /**
   * The test run, test and issue fields, in that order
   */
  List<GroupingField> getSystemGroupingFields();

  /**
   * The custom fields; same as {@link #getCustomFields()}
   */
  List<GroupingField> getCustomFieldGroupingFields();
}
