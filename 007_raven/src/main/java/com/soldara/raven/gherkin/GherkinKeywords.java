package com.soldara.raven.gherkin;

import gherkin.GherkinDialect;

import java.util.List;

/**
 * The keywords of one Gherkin language, as written in generated text.
 */
public class GherkinKeywords {
    /**
     * "*" matches any step. It is skipped when picking a keyword so generated text uses a real
     * word, and it is the fallback when nothing else exists.
     */
    private static final String ANY_STEP = "*";

    private final GherkinDialect dialect;

    public GherkinKeywords(GherkinDialect dialect) {
        this.dialect = dialect;
    }

    public String getFeature() {
        return first(dialect.getFeatureKeywords());
    }

    public String getScenario() {
        return first(dialect.getScenarioKeywords());
    }

    public String getScenarioOutline() {
        return first(dialect.getScenarioOutlineKeywords());
    }

    public String getExamples() {
        return first(dialect.getExamplesKeywords());
    }

    public String getGivenKeyword() {
        return first(dialect.getGivenKeywords());
    }

    public String getWhenKeyword() {
        return first(dialect.getWhenKeywords());
    }

    public String getThenKeyword() {
        return first(dialect.getThenKeywords());
    }

    public String getAndKeyword() {
        return first(dialect.getAndKeywords());
    }

    public String getButKeyword() {
        return first(dialect.getButKeywords());
    }

    private static String first(List<String> keywords) {
        // Takes the first keyword in dialect order, trimmed so step keywords such as "Given " lose
        // their trailing space. An empty list, or one holding only "*", yields "*".
        return keywords.stream().map(String::trim).filter(k -> !ANY_STEP.equals(k)).findFirst().orElse(ANY_STEP);
    }
}
