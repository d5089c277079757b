package com.soldara.raven.reports.groupedtestruns.grouping;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.testrun.NativeTestRunColumnLayoutItem;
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
 * Offers the test run fields, the test fields, the usual system fields of test issues and the
 * custom fields for grouping test runs. Names are translated for the current user on each call.
 */
public class DefaultGroupingProvider implements GroupingProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultGroupingProvider.class);

    /**
     * System fields of the test issue a run can be grouped by; each value of a multi-valued field
     * (components, labels, fix versions) is a group of its own.
     */
    private static final List<String> ISSUE_FIELD_IDS = Arrays.asList(
            "priority", "components", "labels", "fixVersions", "assignee", "reporter", "status");

    private static final String TESTRUN_STATUS_NAME = "common.words.status";
    private static final String TESTRUN_STATUS_LABEL = "column-layout.testrun-status.label";

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final I18nHelper i18nHelper;

    public DefaultGroupingProvider(final FieldManager fieldManager, final CustomFieldManager customFieldManager,
                                   final I18nHelper i18nHelper) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Optional<GroupingField> findGroupingField(final String fieldId) {
        if (StringUtils.isBlank(fieldId)) {
            return Optional.empty();
        }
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
        fields.add(fromColumn(NativeTestRunColumnLayoutItem.TESTRUN_ASSIGNEE, GroupingField.Type.TEST_RUN));
        fields.add(fromColumn(NativeTestRunColumnLayoutItem.TESTRUN_EXECUTED_BY, GroupingField.Type.TEST_RUN));
        fields.add(new GroupingField(GroupingField.TESTRUN_STATUS, i18nHelper.getText(TESTRUN_STATUS_NAME),
                i18nHelper.getText(TESTRUN_STATUS_LABEL), GroupingField.Type.TEST_RUN));
        return fields;
    }

    @Override
    public List<GroupingField> getTestFields() {
        final List<GroupingField> fields = new ArrayList<>();
        // The test type is offered only while its custom field exists.
        final CustomField testTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        if (testTypeField != null) {
            fields.add(new GroupingField(GroupingField.TEST_TYPE, testTypeField.getName(), testTypeField.getName(),
                    GroupingField.Type.TEST));
        }
        fields.add(fromColumn(NativeTestRunColumnLayoutItem.TEST_VERSION, GroupingField.Type.TEST));
        return fields;
    }

    @Override
    public List<GroupingField> getIssueFields() {
        return ISSUE_FIELD_IDS.stream()
                .map(fieldManager::getField)
                .filter(Objects::nonNull)
                .map(field -> new GroupingField(field.getId(), field.getName(), field.getName(), GroupingField.Type.ISSUE))
                .collect(Collectors.toList());
    }

    @Override
    public List<GroupingField> getCustomFields() {
        final List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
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
        return Stream.of(getTestRunFields(), getTestFields(), getIssueFields())
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<GroupingField> getCustomFieldGroupingFields() {
        return getCustomFields();
    }

    private GroupingField fromColumn(final NativeTestRunColumnLayoutItem column, final GroupingField.Type type) {
        return new GroupingField(column.getId(), column.getName(), column.getColumnHeaderLabel(), type);
    }

    private GroupingField toCustomGroupingField(final Field customField) {
        return new GroupingField(customField.getId(), customField.getName(), customField.getName(), GroupingField.Type.CUSTOM);
    }
}
