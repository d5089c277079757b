package com.soldara.raven.requirement.grouping;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.Project;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Offers the usual system fields of requirement issues and the custom fields for grouping
 */
public class GroupingProviderImpl implements GroupingProvider {

  private static final List<String> NATIVE_FIELD_IDS = Arrays.asList(
      "issuetype", "status", "priority", "components", "fixVersions", "labels", "assignee", "reporter");

  private final FieldManager fieldManager;
  private final CustomFieldManager customFieldManager;

  public GroupingProviderImpl(FieldManager fieldManager, CustomFieldManager customFieldManager) {
    this.fieldManager = fieldManager;
    this.customFieldManager = customFieldManager;
  }

  @Override
  public GroupingDescriptor getGroupingDescriptor(String fieldId) {
    if (StringUtils.isBlank(fieldId)) {
      return null;
    }
    if (NATIVE_FIELD_IDS.contains(fieldId)) {
      return toDescriptor(fieldManager.getField(fieldId));
    }
    final CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
    return customField != null ? toDescriptor(customField) : null;
  }

  @Override
  public List<GroupingDescriptor> getGlobalDescriptors() {
    return getNativeGroupingFields();
  }

  @Override
  public List<GroupingDescriptor> getProjectDescriptors(Project project) {
    return getCustomGroupingFields(project);
  }

  @Override
  public List<GroupingDescriptor> getNativeGroupingFields() {
    return NATIVE_FIELD_IDS.stream()
        .map(fieldManager::getField)
        .filter(Objects::nonNull)
        .map(this::toDescriptor)
        .collect(Collectors.toList());
  }

  @Override
  public List<GroupingDescriptor> getCustomGroupingFields(Project project) {
    if (project == null) {
      return Collections.emptyList();
    }
    return customFieldManager.getCustomFieldObjects(project.getId(), (String) null).stream()
        .filter(Objects::nonNull)
        .map(this::toDescriptor)
        .collect(Collectors.toList());
  }

  private GroupingDescriptor toDescriptor(Field field) {
    if (field == null) {
      return null;
    }
    return new GroupingDescriptor(field.getId(), field.getName(), field instanceof CustomField);
  }
}
