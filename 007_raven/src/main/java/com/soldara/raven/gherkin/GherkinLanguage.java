package com.soldara.raven.gherkin;

/**
 * A Gherkin language: its code and its English name.
 */
public class GherkinLanguage {
    private final String code;
    private final String name;

    /**
     * The name falls back to the code when the languages resource gives none.
     */
    public GherkinLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
