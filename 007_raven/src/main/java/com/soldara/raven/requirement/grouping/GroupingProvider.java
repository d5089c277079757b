package com.soldara.raven.requirement.grouping;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * Lists the fields requirements can be grouped by in coverage charts and reports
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

  List<GroupingDescriptor> getNativeGroupingFields();

  List<GroupingDescriptor> getCustomGroupingFields(Project project);
}
