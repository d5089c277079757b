package com.soldara.raven.requirement.grouping;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.testrun.NativeTestRunColumnLayoutItem;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers the usual system fields of requirement issues and the custom fields for grouping requirements;
 * and the test run fields, the test fields, the usual system fields of test issues and the custom
 * fields for grouping test runs. Test run field names are translated for the current user on each call.
 */
public class GroupingProviderImpl implements GroupingProvider {

  private static final Logger LOG = LoggerFactory.getLogger(GroupingProviderImpl.class);

  /**
   * Requirement system fields, in the order they are offered. An id missing here is looked up as a
   * custom field in getGroupingDescriptor. An id FieldManager does not know is left out of the
   * list.
   */
  private static final List<String> NATIVE_FIELD_IDS = Arrays.asList(
      "issuetype", "status", "priority", "components", "fixVersions", "labels", "assignee", "reporter");

  /**
   * System fields of the test issue a run can be grouped by; each value of a multi-valued field
   * (components, labels, fix versions) is a group of its own. The issue type is left out: every
   * test issue has the same one.
   */
  private static final List<String> TEST_ISSUE_FIELD_IDS = Arrays.asList(
      "priority", "components", "labels", "fixVersions", "assignee", "reporter", "status");

  /**
   * The status name and label are i18n keys. They are translated for the current user on every
   * call, so the result must not be cached across users.
   */
  private static final String TESTRUN_STATUS_NAME = "common.words.status";
  private static final String TESTRUN_STATUS_LABEL = "column-layout.testrun-status.label";

  private final FieldManager fieldManager;
  private final CustomFieldManager customFieldManager;
  private final JiraAuthenticationContext authenticationContext;

  public GroupingProviderImpl(FieldManager fieldManager, CustomFieldManager customFieldManager,
                              JiraAuthenticationContext authenticationContext) {
    this.fieldManager = fieldManager;
    this.customFieldManager = customFieldManager;
    this.authenticationContext = authenticationContext;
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
    // The cast fixes which getCustomFieldObjects overload receives the null issue type.
    return customFieldManager.getCustomFieldObjects(project.getId(), (String) null).stream()
        .filter(Objects::nonNull)
        .map(this::toDescriptor)
        .collect(Collectors.toList());
  }

  @Override
  public Optional<GroupingField> findGroupingField(String fieldId) {
    if (StringUtils.isBlank(fieldId)) {
      return Optional.empty();
    }
    // This builds and translates the whole system list on every lookup.
    final Optional<GroupingField> systemField = getSystemGroupingFields().stream()
        .filter(field -> field.getId().equals(fieldId))
        .findFirst();
    if (systemField.isPresent()) {
      return systemField;
    }
    // Custom fields are looked up directly rather than by listing them all.
    final CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
    return Optional.ofNullable(customField).map(this::toCustomGroupingField);
  }

  @Override
  public List<GroupingField> getTestRunFields() {
    final List<GroupingField> fields = new ArrayList<>();
    // The order is assignee, executed by, then status. Callers that show the list keep this order.
    fields.add(fromColumn(NativeTestRunColumnLayoutItem.TESTRUN_ASSIGNEE, GroupingField.Type.TEST_RUN));
    fields.add(fromColumn(NativeTestRunColumnLayoutItem.TESTRUN_EXECUTED_BY, GroupingField.Type.TEST_RUN));
    // Status has no column item, so its name and header label come from i18n keys.
    fields.add(new GroupingField(GroupingField.TESTRUN_STATUS,
        authenticationContext.getI18nHelper().getText(TESTRUN_STATUS_NAME),
        authenticationContext.getI18nHelper().getText(TESTRUN_STATUS_LABEL), GroupingField.Type.TEST_RUN));
    return fields;
  }

  @Override
  public List<GroupingField> getTestFields() {
    final List<GroupingField> fields = new ArrayList<>();
    // The test type is offered only while its custom field exists.
    final CustomField testTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
    if (testTypeField != null) {
      // Custom fields have no header label of their own, so the name is used for both.
      fields.add(new GroupingField(GroupingField.TEST_TYPE, testTypeField.getName(), testTypeField.getName(),
          GroupingField.Type.TEST));
    }
    fields.add(fromColumn(NativeTestRunColumnLayoutItem.TEST_VERSION, GroupingField.Type.TEST));
    return fields;
  }

  @Override
  public List<GroupingField> getIssueFields() {
    // Issue fields that FieldManager does not know are skipped; their names serve as both name and
    // label.
    return TEST_ISSUE_FIELD_IDS.stream()
        .map(fieldManager::getField)
        .filter(Objects::nonNull)
        .map(field -> new GroupingField(field.getId(), field.getName(), field.getName(), GroupingField.Type.ISSUE))
        .collect(Collectors.toList());
  }

  @Override
  public List<GroupingField> getCustomFields() {
    final List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
    // A null list from the manager becomes an empty list, so callers never get null.
    if (customFields == null) {
      LOG.debug("No custom fields to group test runs by.");
      return Collections.emptyList();
    }
    return customFields.stream()
        .filter(Objects::nonNull)
        .map(this::toCustomGroupingField)
        .collect(Collectors.toList());
  }

  @Override
  public List<GroupingField> getSystemGroupingFields() {
    // The order is test run, test, then issue fields. If two fields share an id, the first one in
    // this order is the one findGroupingField returns.
    return Stream.of(getTestRunFields(), getTestFields(), getIssueFields())
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  @Override
  public List<GroupingField> getCustomFieldGroupingFields() {
    return getCustomFields();
  }

  /**
   * Null stays null. The custom flag is set only for CustomField instances.
   */
  private GroupingDescriptor toDescriptor(Field field) {
    if (field == null) {
      return null;
    }
    return new GroupingDescriptor(field.getId(), field.getName(), field instanceof CustomField);
  }

  private GroupingField fromColumn(NativeTestRunColumnLayoutItem column, GroupingField.Type type) {
    // Name and column header label may differ; custom and issue fields use the name for both.
    return new GroupingField(column.getId(), column.getName(), column.getColumnHeaderLabel(), type);
  }

  private GroupingField toCustomGroupingField(Field customField) {
    return new GroupingField(customField.getId(), customField.getName(), customField.getName(),
        GroupingField.Type.CUSTOM);
  }
}
