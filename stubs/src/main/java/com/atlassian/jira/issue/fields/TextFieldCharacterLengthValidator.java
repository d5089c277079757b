// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * Checks the length of text field values.
 */
public interface TextFieldCharacterLengthValidator {

    boolean isTextTooLong(String text);

    long getMaximumNumberOfCharacters();
}
