package com.soldara.raven.gherkin.impl;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gherkin.GherkinKeywords;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.gherkin.GherkinManager;
import gherkin.AstBuilder;
import gherkin.Parser;
import gherkin.ParserException;
import gherkin.TokenMatcher;
import gherkin.ast.Examples;
import gherkin.ast.GherkinDocument;
import gherkin.ast.ScenarioDefinition;
import gherkin.ast.ScenarioOutline;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GherkinManagerImpl implements GherkinManager {
    private static final Logger logger = LoggerFactory.getLogger(GherkinManagerImpl.class);
    /** Lines put before the steps: the feature line and the scenario outline line. */
    private static final int HEADER_LINES = 2;
    private static final String INVALID_TEST = "The steps must form exactly one scenario with at least one step.";
    private static final String INVALID_EXAMPLES = "Every Examples table must have a header row.";

    private final RavenConfiguration configuration;
    private final GherkinLanguageManager languageManager;

    public GherkinManagerImpl(RavenConfiguration configuration, GherkinLanguageManager languageManager) {
        this.configuration = configuration;
        this.languageManager = languageManager;
    }

    @Override
    public GherkinDocument parse(String steps) throws ParserException.CompositeParserException {
        String language = configuration.getGherkinLanguage();
        GherkinKeywords keywords = languageManager.getKeywords(language);
        // Wraps the steps as "<Feature>:\n<Scenario Outline>:\n<steps>" in the configured language
        // so a bare list of steps, including Examples tables, parses. HEADER_LINES must equal
        // these two lines. Null steps become "".
        String feature = keywords.getFeature() + ":\n" + keywords.getScenarioOutline() + ":\n" + StringUtils.defaultString(steps);
        // The matcher must use the language the header keywords came from. getLanguage turns
        // unknown codes into "en", and a null language uses the matcher's default.
        TokenMatcher matcher = language == null ? new TokenMatcher() : new TokenMatcher(languageManager.getLanguage(language).getCode());
        return new Parser<>(new AstBuilder()).parse(feature, matcher);
    }

    @Override
    public ScenarioDefinition parseScenario(String steps) throws ParserException.CompositeParserException {
        List<ScenarioDefinition> children = parse(steps).getFeature().getChildren();
        // Null when the feature has no children; only the first child is returned.
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public List<Examples> parseExamples(String steps) throws ParserException.CompositeParserException {
        // Blank steps return empty without parsing, so they never throw.
        if (StringUtils.isBlank(steps)) {
            return Collections.emptyList();
        }
        return examplesOf(parse(steps));
    }

    @Override
    public List<Examples> getExamples(String steps) {
        try {
            return parseExamples(steps);
        } catch (ParserException e) {
            logger.debug("Steps could not be parsed: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isValidScenario(ScenarioDefinition scenario) {
        // A scenario with only its header line and no steps is invalid.
        return scenario != null && !scenario.getSteps().isEmpty();
    }

    @Override
    public boolean isValidCucumberTest(GherkinDocument document) {
        List<ScenarioDefinition> children = document.getFeature().getChildren();
        // Exactly one child is allowed, so a Scenario line inside the steps adds a second child
        // and fails this check.
        return children.size() == 1 && isValidScenario(children.get(0));
    }

    @Override
    public boolean hasValidExamplesTables(GherkinDocument document) {
        // True when there are no Examples at all; only a table without a header row fails.
        return examplesOf(document).stream().allMatch(examples -> examples.getTableHeader() != null);
    }

    @Override
    public ErrorCollection validate(String steps) throws ParserException.CompositeParserException {
        // Both checks always run, so one call can report both errors.
        ErrorCollection errors = new SimpleErrorCollection();
        GherkinDocument document = parse(steps);
        if (!isValidCucumberTest(document)) {
            errors.addErrorMessage(INVALID_TEST, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (!hasValidExamplesTables(document)) {
            errors.addErrorMessage(INVALID_EXAMPLES, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errors;
    }

    @Override
    public ErrorCollection validateGherkin(String steps) {
        try {
            return validate(steps);
        } catch (ParserException.CompositeParserException e) {
            // Every parser message, one per line, goes into a single validation error.
            return new SimpleErrorCollection(getParserErrorMessage(e), ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    @Override
    public String getErrorMessage(ParserException.CompositeParserException e) {
        // Only the first parser error, with its line counted from the user's steps.
        return e.errors.isEmpty() ? e.getMessage() : describe(e.errors.get(0));
    }

    @Override
    public String getParserErrorMessage(ParserException.CompositeParserException e) {
        if (e.errors.isEmpty()) {
            return e.getMessage();
        }
        return e.errors.stream().map(this::describe).collect(Collectors.joining("\n"));
    }

    private String describe(ParserException error) {
        // A null message becomes "" so the prefix replacement below cannot fail.
        String message = StringUtils.defaultString(error.getMessage());
        if (error.location == null) {
            return message;
        }
        String text = message.replaceFirst("^\\(\\d+:\\d+\\): ", "");
        int line = Math.max(1, error.location.getLine() - HEADER_LINES);
        return "(" + line + ":" + error.location.getColumn() + "): " + text;
    }

    private static List<Examples> examplesOf(GherkinDocument document) {
        // Only Scenario Outline children carry Examples; other children are skipped.
        return document.getFeature().getChildren().stream()
                .filter(ScenarioOutline.class::isInstance)
                .flatMap(child -> ((ScenarioOutline) child).getExamples().stream())
                .collect(Collectors.toList());
    }
}
