// Stand-in for the Jira host: the length limit of text fields.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import org.apache.commons.lang3.StringUtils;

/**
 * A text field holds at most the number of characters of the application property
 * {@code jira.text.field.character.limit}, 32767 when it is not set.
 */
public class InMemoryTextFieldCharacterLengthValidator implements TextFieldCharacterLengthValidator {

    public static final String CHARACTER_LIMIT = "jira.text.field.character.limit";
    private static final long DEFAULT_LIMIT = 32767;

    private final ApplicationProperties applicationProperties;

    public InMemoryTextFieldCharacterLengthValidator(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public boolean isTextTooLong(String text) {
        return text != null && text.length() > getMaximumNumberOfCharacters();
    }

    @Override
    public long getMaximumNumberOfCharacters() {
        String limit = applicationProperties.getDefaultBackedString(CHARACTER_LIMIT);
        return StringUtils.isNumeric(limit) ? Long.parseLong(limit) : DEFAULT_LIMIT;
    }
}
