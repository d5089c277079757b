package com.soldara.raven.gherkin;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import gherkin.ParserException;
import gherkin.ast.Examples;
import gherkin.ast.GherkinDocument;
import gherkin.ast.ScenarioDefinition;

import java.util.List;

/**
 * Parses and validates the Gherkin steps of Cucumber tests in the configured language.
 */
@RavenComponent
public interface GherkinManager {
    /**
     * The steps are parsed under a generated feature and scenario outline header, so raw parser
     * line numbers are two higher than the user's lines.
     */
    GherkinDocument parse(String steps) throws ParserException.CompositeParserException;

    ScenarioDefinition parseScenario(String steps) throws ParserException.CompositeParserException;

    List<Examples> parseExamples(String steps) throws ParserException.CompositeParserException;

    /**
     * Like parseExamples, but a parse failure gives an empty list instead of an exception.
     */
    List<Examples> getExamples(String steps);

    /**
     * Valid means not null and holding at least one step.
     */
    boolean isValidScenario(ScenarioDefinition scenario);

    boolean isValidCucumberTest(GherkinDocument document);

    boolean hasValidExamplesTables(GherkinDocument document);

    ErrorCollection validate(String steps) throws ParserException.CompositeParserException;

    /**
     * Like validate, but a parse failure becomes a validation error instead of an exception.
     */
    ErrorCollection validateGherkin(String steps);

    String getErrorMessage(ParserException.CompositeParserException e);

    String getParserErrorMessage(ParserException.CompositeParserException e);
}
