package com.soldara.raven.gherkin;

import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Set;

/**
 * The Gherkin languages and their keywords.
 */
@RavenComponent
public interface GherkinLanguageManager {
    List<String> getAvailableLanguages();

    /**
     * An unknown or null code gives the default language, "en".
     */
    GherkinLanguage getLanguage(String code);

    GherkinKeywords getKeywords(String code);

    /**
     * Keywords of every language, trimmed, sorted and without duplicates.
     */
    Set<String> getBackgroundKeywords();

    Set<String> getScenarioKeywords();

    Set<String> getScenarioOutlineKeywords();
}
