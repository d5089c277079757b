// Stand-in for the Jira host: in-memory translations.
package com.atlassian.jira.startup;

import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the plug-in's i18n resources; a key without a text stands for itself, as on the host.
 */
public class InMemoryI18nHelper implements I18nHelper {

    private final Locale locale;
    private final Properties texts;

    public InMemoryI18nHelper(Locale locale, Properties texts) {
        this.locale = locale;
        this.texts = texts;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, Object... parameters) {
        String text = getText(key);
        return parameters == null || parameters.length == 0 ? text : new MessageFormat(text, locale).format(parameters);
    }
}
