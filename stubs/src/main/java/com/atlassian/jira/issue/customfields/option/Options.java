// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.option).
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/**
 * The options of a select field in one field configuration.
 */
public interface Options extends List<Option> {

    List<Option> getRootOptions();

    Option getOptionById(Long optionId);

    Option getOptionForValue(String value, Long parentOptionId);

    void moveToStartSequence(Option option);

    void incrementSequence(Option option);

    void decrementSequence(Option option);

    void moveToLastSequence(Option option);
}
