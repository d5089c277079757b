/*
 * Reads the Jira select-list options of a custom field given by key. getOptions takes the field's
 * options for the issue, or for the global context when the issue is null, and keeps only those
 * mapping to an allowed TestType. getOptionsAsJsonList renders their ids as a JSON array, and
 * getDefaultOption reads the configured default of the test type field in the same context.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.model.TestType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class TestTypeOptions {
    private TestTypeOptions() {}

    public static List<Option> getOptions(CustomFieldKey key, Issue issue, TestType... allowedTypes) {
        OptionsManager optionsManager = ComponentAccessor.getOptionsManager();
        CustomField customField = CustomFieldUtil.getCustomField(key);
        if (customField != null) {
            List<Option> options = optionsManager.getOptions(customField.getRelevantConfig(issue != null ? issue : IssueContext.GLOBAL));
            if (options != null) {
                // Arrays.binarySearch needs allowedTypes sorted in TestType's natural order,
                // otherwise matches can be missed; options whose type is not allowed are dropped.
                return options.stream()
                        .filter(option -> Arrays.binarySearch(allowedTypes, TestType.forValue(option.getOptionId())) > -1)
                        .collect(Collectors.toList());
            }
        }
        // A missing field or a null option list gives an empty list.
        return Collections.emptyList();
    }

    public static String getOptionsAsJsonList(CustomFieldKey key, Issue issue,TestType... allowedTypes) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        // Option ids 10 and 12 give "[10,12]"; no options give "[]".
        getOptions(key, issue, allowedTypes).forEach(option -> json.add(Long.toString(option.getOptionId())));

        return json.toString();
    }
    public static Optional<Option> getDefaultOption(Issue issue) {
        return CustomFieldUtil
                .getCustomFieldSafe(CustomFieldKey.TEST_TYPE)
                .flatMap(cf -> getDefaultOption(issue, cf));
    }

    private static Optional<Option> getDefaultOption(Issue issue, CustomField customField) {
        FieldConfig ctx = Optional.ofNullable(issue)
                .map(customField::getRelevantConfig)
                .orElseGet(() -> customField.getRelevantConfig(IssueContext.GLOBAL));
        // A null default, or a default that is not an Option, gives empty.
        return Optional.ofNullable(customField.getCustomFieldType())
                .map(cft -> cft.getDefaultValue(ctx))
                .filter(o -> o instanceof Option)
                .map(o -> (Option) o);
    }
}
