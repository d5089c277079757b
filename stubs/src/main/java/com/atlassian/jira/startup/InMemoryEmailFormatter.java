// Stand-in for the Jira host: how e-mail addresses are shown.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.EmailFormatter;

/**
 * Shows addresses as the application property {@code jira.option.emailvisible} says: {@code show} (the default)
 * as they are, {@code mask} with " at " and " dot ", {@code user} to logged-in users only, {@code hide} not at
 * all (null).
 */
public class InMemoryEmailFormatter implements EmailFormatter {

    public static final String EMAIL_VISIBLE = "jira.option.emailvisible";

    private final ApplicationProperties applicationProperties;

    public InMemoryEmailFormatter(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String formatEmail(String email, ApplicationUser currentUser) {
        if (email == null) {
            return null;
        }
        String visibility = applicationProperties.getDefaultBackedString(EMAIL_VISIBLE);
        if (visibility == null || "show".equals(visibility)) {
            return email;
        }
        switch (visibility) {
            case "mask":
                return email.replace("@", " at ").replace(".", " dot ");
            case "user":
                return currentUser != null ? email : null;
            default:
                return null;
        }
    }
}
