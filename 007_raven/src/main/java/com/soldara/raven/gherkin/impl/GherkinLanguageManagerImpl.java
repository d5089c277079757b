package com.soldara.raven.gherkin.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.raven.gherkin.GherkinKeywords;
import com.soldara.raven.gherkin.GherkinLanguage;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import gherkin.GherkinDialect;
import gherkin.GherkinDialectProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Takes language codes and keywords from Gherkin's dialect provider and language names from the
 * languages JSON that ships with it. Unknown codes fall back to "en".
 */
public class GherkinLanguageManagerImpl implements GherkinLanguageManager {
    private static final Logger logger = LoggerFactory.getLogger(GherkinLanguageManagerImpl.class);
    private static final String LANGUAGES_RESOURCE = "/gherkin/gherkin-languages.json";
    private static final String DEFAULT_LANGUAGE = "en";

    private final GherkinDialectProvider dialectProvider = new GherkinDialectProvider(DEFAULT_LANGUAGE);
    /**
     * Read once per instance at construction. A missing resource leaves this empty and a broken
     * one leaves it partial; getLanguage then falls back to "en", named "en" if no name was read.
     */
    private final Map<String, String> languageNames = readLanguageNames();

    @Override
    public List<String> getAvailableLanguages() {
        return dialectProvider.getLanguages().stream().sorted().collect(Collectors.toList());
    }

    @Override
    public GherkinLanguage getLanguage(String code) {
        // Decided by languageNames, so "xx", null or a code the resource lacks all give code "en".
        String known = languageNames.containsKey(code) ? code : DEFAULT_LANGUAGE;
        return new GherkinLanguage(known, languageNames.getOrDefault(known, known));
    }

    @Override
    public GherkinKeywords getKeywords(String code) {
        return new GherkinKeywords(getDialect(code));
    }

    @Override
    public Set<String> getBackgroundKeywords() {
        return allKeywords(GherkinDialect::getBackgroundKeywords);
    }

    @Override
    public Set<String> getScenarioKeywords() {
        return allKeywords(GherkinDialect::getScenarioKeywords);
    }

    @Override
    public Set<String> getScenarioOutlineKeywords() {
        return allKeywords(GherkinDialect::getScenarioOutlineKeywords);
    }

    private GherkinDialect getDialect(String code) {
        // Decided by the provider's own language list, not languageNames, so this fallback does
        // not depend on the JSON resource being readable.
        if (code == null || !dialectProvider.getLanguages().contains(code)) {
            return dialectProvider.getDefaultDialect();
        }
        return dialectProvider.getDialect(code, null);
    }

    private Set<String> allKeywords(Function<GherkinDialect, List<String>> keywords) {
        // Builds every dialect on each call. Trimming merges "Scenario" and "Scenario ", and the
        // TreeSet sorts the keywords and drops those shared by several languages.
        return dialectProvider.getLanguages().stream()
                .map(language -> dialectProvider.getDialect(language, null))
                .flatMap(dialect -> keywords.apply(dialect).stream())
                .map(String::trim)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static Map<String, String> readLanguageNames() {
        Map<String, String> names = new HashMap<>();
        // Loaded through GherkinDialectProvider's class so the absolute path resolves against the
        // Gherkin library's classloader.
        try (InputStream in = GherkinDialectProvider.class.getResourceAsStream(LANGUAGES_RESOURCE)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            JsonObject languages = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> language : languages.entrySet()) {
                JsonElement name = language.getValue().getAsJsonObject().get("name");
                // A language without a "name" entry is listed under its own code.
                names.put(language.getKey(), name != null ? name.getAsString() : language.getKey());
            }
        } catch (Exception e) {
            logger.error("Could not read the Gherkin language names", e);
        }
        return names;
    }
}
