package com.soldara.raven.requirement.grouping;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;

import java.util.List;
import java.util.Optional;

/**
 * Lists the fields requirements can be grouped by in coverage charts and reports, and the fields
 * test runs can be grouped by in the test runs summary chart
 */
@RavenComponent
public interface GroupingProvider {

  /**
   * The grouping field with the given id, or null when there is none
   */
  GroupingDescriptor getGroupingDescriptor(String fieldId);

  /**
   * The grouping fields of any project: the system fields
   */
  List<GroupingDescriptor> getGlobalDescriptors();

  /**
   * The grouping fields of the given project only: its custom fields
   */
  List<GroupingDescriptor> getProjectDescriptors(Project project);

  /**
   * The system fields requirements can be grouped by, as offered in charts and reports.
   */
  List<GroupingDescriptor> getNativeGroupingFields();

  /**
   * The custom fields requirements of the given project can be grouped by.
   */
  List<GroupingDescriptor> getCustomGroupingFields(Project project);

  /**
   * The test run grouping field with the given id, of any kind; empty when there is none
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
   * The custom fields test runs can be grouped by
   */
  List<GroupingField> getCustomFields();

  /**
   * The test run, test and issue fields, in that order
   */
  List<GroupingField> getSystemGroupingFields();

  /**
   * The custom fields test runs can be grouped by; same as {@link #getCustomFields()}
   */
  List<GroupingField> getCustomFieldGroupingFields();
}
