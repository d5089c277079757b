// Stand-in for the Jira host: in-memory application properties.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the properties set through it over the host's defaults (read from the system properties given at the
 * start, else the host's own defaults of the date formats). The encoding is the property {@code webwork.i18n.encoding},
 * UTF-8 when unset; the default locale is {@code jira.i18n.default.locale}, else the JVM's.
 */
public class InMemoryApplicationProperties implements ApplicationProperties {

    public static final String ENCODING = "webwork.i18n.encoding";
    public static final String DEFAULT_LOCALE = "jira.i18n.default.locale";

    /** The host's default date formats (complete: date and time; dmy: day, month and year). */
    private static final Map<String, String> HOST_DEFAULTS = Map.of(
            "jira.lf.date.complete", "dd/MMM/yy h:mm a",
            "jira.lf.date.dmy", "dd/MMM/yy");

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Properties defaults;

    public InMemoryApplicationProperties(Properties defaults) {
        this.defaults = defaults;
    }

    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null ? value : defaults.getProperty(key, HOST_DEFAULTS.get(key));
    }

    @Override
    public String getEncoding() {
        String encoding = getDefaultBackedString(ENCODING);
        return encoding != null ? encoding : "UTF-8";
    }

    @Override
    public Locale getDefaultLocale() {
        String locale = getDefaultBackedString(DEFAULT_LOCALE);
        return locale != null ? Locale.forLanguageTag(locale.replace('_', '-')) : Locale.getDefault();
    }
}
