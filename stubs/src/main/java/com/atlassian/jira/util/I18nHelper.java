// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

/**
 * Translated texts for one locale.
 */
public interface I18nHelper {
    Locale getLocale();

    String getText(String key);

    String getText(String key, Object... parameters);

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
