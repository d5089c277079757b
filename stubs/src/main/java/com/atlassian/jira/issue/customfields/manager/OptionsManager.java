// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.manager).
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/**
 * Reads and changes the options of select fields.
 */
public interface OptionsManager {

    java.util.List<Option> getAllOptions();

    Options getOptions(FieldConfig fieldConfig);

    Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value);

    Option findByOptionId(Long optionId);

    void deleteOptionAndChildren(Option option);

    void disableOption(Option option);

    void enableOption(Option option);

    void setValue(Option option, String value);
}
