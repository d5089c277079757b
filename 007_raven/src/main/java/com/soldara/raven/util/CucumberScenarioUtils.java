/*
 * Checks the text of a Gherkin scenario outline and, when it fails, builds a message that explains
 * why. validateScenarioOutline runs three checks in order and stops at the first failure:
 * parseExamples turns a parser exception into a failed OperationResult, then the first Examples
 * block must have a table header, then the whole text must parse as a valid scenario. Every
 * failure goes through createParsingErrorMessage, which adds the localized title and body and the
 * escaped outline text for the hidden part.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.MessageBeanHiddenMessage;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestRunManager;

import gherkin.ParserException;
import gherkin.ast.Examples;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class CucumberScenarioUtils {
	/**
	 * MessageFormat arguments are filled in as {0} spacer, {1} body, {2} error, so the body comes
	 * first; for body "B" and error "E" the result is "<div>B</div><div>&nbsp;</div><div>E</div>".
	 */
	private static final String ERROR_BODY_FORMAT = "<div>{1}</div>{0}<div>{2}</div>";
	private static final String SPACE_DIV = "<div>&nbsp;</div>";

	private CucumberScenarioUtils() {
		//prevent instantiation
	}

	/**
	 * Returns an empty Optional only when all three checks pass; otherwise the Optional holds the
	 * message for the first failed check.
	 */
	public static Optional<MessageBeanHiddenMessage> validateScenarioOutline(TestRun run, String scenarioOutline) {
		GherkinManager gherkinManager = getGherkinManager();
		I18nHelper i18nHelper = ComponentAccessor.getOSGiComponentInstanceOfType(I18nHelper.class);
		
		OperationResult<List<Examples>> parsingResult = parseExamples(scenarioOutline, gherkinManager);
		if(parsingResult.failed()) {
			return Optional.of(createParsingErrorMessage(scenarioOutline, parsingResult.getMessage(), run, i18nHelper));
		}
		List<Examples> examples = parsingResult.get();
		//the first example (if any) has no table header
		if(CollectionUtils.isNotEmpty(examples) && examples.get(0).getTableHeader() == null) {
			return Optional.of(createParsingErrorMessage(scenarioOutline,
				i18nHelper.getText(
						"view-issue-testexec-tests-section.error.scenario-outline-parsing.exaples-table-error"),
				run, i18nHelper));
		}
		// The outline is parsed a second time, as a scenario, so a text whose examples parse can
		// still be rejected here.
		if(!gherkinManager.isValidScenario(gherkinManager.parseScenario(scenarioOutline))) {
			return Optional.of(createParsingErrorMessage(scenarioOutline,
					i18nHelper.getText("custom-field.name.cucumber-test-type.invalid"), run, i18nHelper));
		}
		return Optional.empty();
	}


	/**
	 * Only CompositeParserException becomes a failed result carrying the parser's message; any
	 * other exception from parsing reaches the caller.
	 */
	private static OperationResult<List<Examples>> parseExamples(String scenarioOutline, GherkinManager gherkinManager) {
		try {
			List<Examples> examples = gherkinManager.parseExamples(scenarioOutline);
			return OperationResult.success(examples);
		} catch(ParserException.CompositeParserException e) {
			return OperationResult.fail(gherkinManager.getParserErrorMessage(e));
		}
	}

	private static GherkinManager getGherkinManager() {
		return ComponentAccessor.getOSGiComponentInstanceOfType(GherkinManager.class);
	}
	
	private static MessageBeanHiddenMessage createParsingErrorMessage(String scenarioOutline,
			String errorMessage, TestRun run, I18nHelper i18nHelper) {
		String title = i18nHelper.getText(
				"view-issue-testexec-tests-section.error.scenario-outline-parsing.title.current-execution");
		String body = i18nHelper.getText("view-issue-testexec-tests-section.error.scenario-outline-parsing.body");
		String bodyContent;
		String hiddenContent;
		try {
			String escapedScenarioOutline = StringEscapeUtils.escapeHtml4(scenarioOutline);
			// The text is escaped before it is wrapped in divs, so markup in the outline shows as
			// text; "a<b\nc" becomes "<div>a&lt;b</div><div>c</div>".
			hiddenContent = Arrays.stream(escapedScenarioOutline.split("\n"))
				.map(line -> "<div>" + line + "</div>")
				.collect(Collectors.joining(""));
			bodyContent = MessageFormat.format(ERROR_BODY_FORMAT, SPACE_DIV, body, errorMessage);
		} catch(Exception e) {
			//if there's an exception, lets display the plain text
			bodyContent = body;
			hiddenContent = scenarioOutline;
		}
		
		TestRunManager testRunManager = ComponentAccessor.getOSGiComponentInstanceOfType(TestRunManager.class);
		IssueManager issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
		// A run whose stored memento no longer matches its current test issue is reported as
		// WARNING instead of ERROR, because the failure may come from the test having changed
		// since the run.
		MessageBean.MessageSeverity severity = testRunManager.hasMementoChanged(run,
				issueManager.getIssueObject(run.getTestIssueId())) ? MessageBean.MessageSeverity.WARNING
						: MessageBean.MessageSeverity.ERROR;
		
		return new MessageBeanHiddenMessage(title, bodyContent, hiddenContent,
				severity);
	}
}
