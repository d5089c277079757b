// Stand-in for the Jira host: in-memory translations per locale.
package com.atlassian.jira.startup;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;
import java.util.Properties;

/**
 * Gives the plug-in's texts for a locale; users have no locale of their own here, so they get the default one.
 */
public class InMemoryI18nBeanFactory implements I18nHelper.BeanFactory {

    private final Properties texts;

    public InMemoryI18nBeanFactory(Properties texts) {
        this.texts = texts;
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new InMemoryI18nHelper(locale, texts);
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return getInstance(Locale.getDefault());
    }
}
