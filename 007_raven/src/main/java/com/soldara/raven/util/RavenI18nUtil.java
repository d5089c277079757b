/*
 * Loads the "raven" resource bundle for four fixed locales once, when the class loads, and returns
 * every translation of a key as one set; a missing base bundle makes class initialization fail.
 */
package com.soldara.raven.util;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class RavenI18nUtil {
    private static final ResourceBundle enBundle = ResourceBundle.getBundle("raven", new Locale("en", "US"));
    private static final ResourceBundle deBundle = ResourceBundle.getBundle("raven", new Locale("de", "DE"));
    private static final ResourceBundle esBundle = ResourceBundle.getBundle("raven", new Locale("es", "ES"));
    private static final ResourceBundle frBundle = ResourceBundle.getBundle("raven", new Locale("fr", "FR"));

    private RavenI18nUtil() {
    }

    public static Set<String> getAllTranslations(String key) {
        // ImmutableSet.of drops duplicates, so identical translations collapse into one entry; a
        // key absent from any bundle makes getString throw MissingResourceException.
        return ImmutableSet.of(
                enBundle.getString(key),
                deBundle.getString(key),
                esBundle.getString(key),
                frBundle.getString(key)
        );
    }

}
