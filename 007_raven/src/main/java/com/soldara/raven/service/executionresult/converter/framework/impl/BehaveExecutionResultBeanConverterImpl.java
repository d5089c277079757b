/*
 * Converts parsed Behave feature results into an ExecutionResultBean. The Test Execution key comes
 * from the first feature's tags, and each scenario becomes a context result keyed by the Test
 * issue found in its tags. Within one feature, scenarios with the same key are merged and the
 * feature's Background result is applied to each of them. Contexts from all features are then
 * grouped by key in a multimap, so each key yields one test run. Jira issue lookups and issue-type
 * checks decide which tags count, and the status, log and duration of every context are folded
 * from its steps.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.soldara.raven.beans.behave.ElementBean;
import com.soldara.raven.beans.behave.FeatureBean;
import com.soldara.raven.beans.behave.ResultBean;
import com.soldara.raven.beans.behave.StepBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.converter.framework.BehaveExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.IterablesExt;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BehaveExecutionResultBeanConverterImpl
		extends AbstractExecutionResultBeanConverter
		implements BehaveExecutionResultBeanConverter {


	/**
	 * Supplies the tag prefix that marks a test-name tag in createTestContext.
	 */
	private final RavenConfiguration configuration;
	/**
	 * Maps Jira issue types to Raven issue types, so that tags pointing at Test or Test Execution
	 * issues can be accepted.
	 */
	private final RavenIssueTypeService issueTypeService;
	/**
	 * Gives the Gherkin keyword sets used to classify elements as scenario, scenario outline or
	 * background.
	 */
	private final GherkinLanguageManager languageManager;

	private static final Logger logger = LoggerFactory.getLogger(BehaveExecutionResultBeanConverterImpl.class);


	public BehaveExecutionResultBeanConverterImpl(RavenConfiguration configuration,
	                                              RavenIssueTypeService issueTypeService,
	                                              TestStatusManager testStatusManager,
	                                              GherkinLanguageManager languageManager,
	                                              IssueManager issueManager) {
		// The status manager and issue manager go to the base class, while the issue lookups in
		// this class go through ComponentAccessor.
		super(testStatusManager, issueManager);
		this.configuration = configuration;
		this.issueTypeService = issueTypeService;
		this.languageManager = languageManager;
	}


	@Override
	public ExecutionResultBean convert(FeatureBean... featureBeans) {
		ExecutionResultBean execution = new ExecutionResultBean();

		Issue executionIssue = null;

		// The loop always stops after its first pass, so only the first feature's tags are
		// searched; with no features the key stays unset.
		for (FeatureBean featureBean : featureBeans) {
			if (executionIssue == null) {
				executionIssue = findTestExecutionIssue(featureBean);
				break;
			}
		}

		// Without a matching tag the execution has no Test Execution key, but its tests are still
		// built.
		if (executionIssue != null) {
			execution.setTestExecutionKey(executionIssue.getKey());
		}

		execution.setTests(buildTests(featureBeans));

		return execution;
	}

	/**
	 * Returns the first tag issue, in tag order, whose type is Test Execution or sub-task Test
	 * Execution. Tag issues of other or unknown types are logged and passed over, and null means
	 * none matched.
	 */
	private Issue findTestExecutionIssue(FeatureBean featureBean) {
		//looks for a Test Execution issue among the feature tags
		List<Issue> tagIssues = getIssuesFromTags(featureBean.getTags());
		// An empty list means no tag resolved to an existing issue.
		if (tagIssues != null && !tagIssues.isEmpty()) {
			for (Issue tagIssue : tagIssues) {
				RavenIssueType issueType = issueTypeService.getIssueTypeDef(tagIssue.getIssueType());
				if (issueType != null) {
					if (RavenIssueType.TESTEXECUTION.equals(issueType) ||
							RavenIssueType.SUBTASKTESTEXECUTION.equals(issueType)) {
						return tagIssue;
					} else {
						logger.error("Issue key= {} is not of type= {} nor {}",
								tagIssue.getKey(), RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION);
					}
				} else {
					logger.error("Issue key= {} has a invalid type", tagIssue.getKey());
				}
			}
			logger.info("Couldn't get Test Execution from tags.");
			return null;
		}

		logger.info("Couldn't get Test Execution from tags.");
		return null;

	}

	/**
	 * Resolves each tag to an issue through extractIssueKey and the issue manager from
	 * ComponentAccessor, keeping tag order. Null tags and keys with no issue are logged and
	 * dropped, so the result may be empty but is never null; the tags list itself must not be
	 * null.
	 */
	private List<Issue> getIssuesFromTags(List<String> tags) {
		List<Issue> tagIssues = new ArrayList<Issue>();
		for (String tag: tags) {
			if(tag == null){
				logger.error("TagBean has no name attribute");
				continue;
			}
			String tagName = tag;
			if(tagName != null) {
				String issueKey = extractIssueKey(tagName);
				MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(issueKey);
				if (issue != null) {
					tagIssues.add(issue);
				} else {
					logger.error("Could not get issue with key= {}", issueKey);
				}
			}
		}
		return tagIssues;
	}


	/**
	 * Builds one TestRunBean per Test key across all features. For example, if feature F1 has
	 * scenarios S1 and S2 tagged with key K and F2 has S3 tagged K, S1 and S2 merge into one
	 * context for F1, S3 stays a separate context, and buildTestRun receives both under K.
	 */
	private List<TestRunBean> buildTests(FeatureBean... featureBeans) {
		List<TestRunBean> tests = new ArrayList<TestRunBean>();

		// LinkedListMultimap keeps each key's contexts in insertion order and yields keys in
		// first-seen order.
		ListMultimap<String,ContextResultBean> testContexts = LinkedListMultimap.create();

		for (FeatureBean featureBean : featureBeans) {
			List<ElementBean> elements = featureBean.getElements();

			if (elements == null) {
				logger.error("Elements list is null, could not retrieve tests");
				continue;
			} else if(elements.isEmpty()){
				logger.error("Elements list is empty, there are no tests in elements list");
				continue;
			}

			// Per feature, scenarios sharing a Test key are merged into one context; LinkedHashMap
			// keeps the first-seen key order.
			Map<String, ContextResultBean> keyedContextResults = new LinkedHashMap<String, ContextResultBean>();
			// Each Background element overwrites this, so only the feature's last one is kept.
			ContextResultBean basedContext = null;
			for (ElementBean element : elements){
				if(isScenario(element)){ //Scenario
					Pair<String, ContextResultBean> keyedContextResult = createTestContext(element, featureBean.getContext());
					// A null pair means no tag named an existing Test issue, so the scenario is
					// dropped.
					if(keyedContextResult != null) {
						if (keyedContextResults.containsKey(keyedContextResult.first())) {
							mergeContexts(keyedContextResults.get(keyedContextResult.first()), keyedContextResult.second());
						} else {
							keyedContextResults.put(keyedContextResult.first(), keyedContextResult.second());
						}
					}
				} else if(isBackground(element)){ //Background
					basedContext = createContextResult(element, featureBean.getContext());
				}
			}

			// The background is applied only after all elements are read, so it reaches every
			// scenario of the feature whatever its position.
			Iterator<String> iterator = keyedContextResults.keySet().iterator();

			while (iterator.hasNext()){
				String key = iterator.next();

				ContextResultBean contextResult = keyedContextResults.get(key);

				if (basedContext != null) {
					applyBackground(contextResult, basedContext);
				}

				testContexts.put(key, contextResult);
			}
		}

		// keySet holds each key once, and get returns every context collected for it from all
		// features.
		Iterator<String> testContextsIds = testContexts.keySet().iterator();
		while (testContextsIds.hasNext()) {
			String id = testContextsIds.next();

			tests.add(buildTestRun(id, testContexts.get(id)));
		}

		return tests;
	}

	/**
	 * Scenario outlines count as scenarios; elements matching neither this nor the background
	 * keywords are ignored by buildTests.
	 */
	private boolean isScenario(ElementBean element) {
		return languageManager.getScenarioKeywords().contains(element.getKeyword())
				|| languageManager.getScenarioOutlineKeywords().contains(element.getKeyword());
	}

	private boolean isBackground(ElementBean element) {
		return languageManager.getBackgroundKeywords().contains(element.getKeyword());
	}

	/**
	 * Returns the Test key paired with a context built from the element's steps, or null when no
	 * tag leads to an existing Test issue. Tags are scanned in order. With a null prefix, or a tag
	 * not starting with a non-empty prefix, the whole tag goes to extractIssueKey and the first
	 * Test match ends the search. Otherwise the prefix is cut off first (prefix "TEST_" and tag
	 * "TEST_ABC-1" pass "ABC-1"), and such a match is kept but can be replaced by a later tag.
	 */
	private Pair<String, ContextResultBean> createTestContext(ElementBean element, String featureContext) {
		ContextResultBean contextResult = new ContextResultBean();

		if (featureContext == null){
			contextResult.setName("-");
		} else {
			contextResult.setName(featureContext);
		}

		String key = null;
		String testName = configuration.getTestTagPrefix();
		for (String tag : element.getTags()) {
			if (StringUtils.isEmpty(tag)) {
				continue;
			}
			if (testName == null || (!tag.startsWith(testName) && testName.length() != 0)) {
				String keyTag = extractIssueKey(tag);

				MutableIssue tagIssue = ComponentAccessor.getIssueManager().getIssueObject(keyTag);
				if (tagIssue == null) {
					continue;
				}

				RavenIssueType issueType = issueTypeService.getIssueTypeDef(tagIssue.getIssueType());
				if (RavenIssueType.TEST.equals(issueType)) { //set Test from scenario tags
					key = keyTag;
					break;
				}
			} else { //set Test from test-name tag
				String tagTestName = tag.substring(testName.length());

				String keyTag = extractIssueKey(tagTestName);

				MutableIssue tagIssue = ComponentAccessor.getIssueManager().getIssueObject(keyTag);

				if (tagIssue == null) {
					continue;
				}

				if(RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(tagIssue.getIssueType()))){
					// Takes the key reported by the issue itself rather than the extracted text.
					key = tagIssue.getKey();
				}
			}
		}

		if (key != null) {

			contextResult.setStatus(getElementStatus(element).getName());
			contextResult.setLog(getElementLog(element));
			// The summed duration is truncated to a long, dropping any fraction.
			contextResult.setDuration(getElementDuration(element).longValue());
		} else {
			logger.error("Could not get test key");
			return null;
		}

		return Pair.nicePairOf(key, contextResult);
	}

	/**
	 * Builds the context for a Background element from its steps in the same way as for a
	 * scenario, but needs no Test key.
	 */
	private ContextResultBean createContextResult(ElementBean element, String featureContext) {
		ContextResultBean contextResult = new ContextResultBean();

		if (featureContext == null){
			contextResult.setName("-");
		} else {
			contextResult.setName(featureContext);
		}

		contextResult.setStatus(getElementStatus(element).getName());
		contextResult.setLog(getElementLog(element));
		contextResult.setDuration(getElementDuration(element).longValue());

		return contextResult;
	}

	/**
	 * Combines the statuses of the element's steps, starting from PASS;
	 * steps without a result count as TODO.
	 *
	 * @param element the element where the steps are
	 * @return status of the element.
	 */
	private TestRunStatus getElementStatus(final ElementBean element) {
		return IterablesExt.reduce(element.getSteps(),
				NativeTestRunStatus.PASS,
				new IterablesExt.ReduceFunction<TestRunStatus,StepBean>() {
					@Override
					public TestRunStatus apply(TestRunStatus status, StepBean stepBean) {
						if (stepBean != null && stepBean.getResult() != null) {
							String stepStatus = stepBean.getResult().getStatus();
							return status.and(getTestStatusManager().toTestRunStatus(stepStatus));
						}

						return status.and(NativeTestRunStatus.TODO);
					}
				});
	}

	/**
	 * Concatenates, step by step, each error message line after a newline and then the output
	 * lines after a blank line. A step with errors ["e1", "e2"] and output ["o1", "o2"] adds
	 * "\ne1\ne2\n\no1\no2".
	 */
	private String getElementLog(final ElementBean element) {
		return IterablesExt.reduce(element.getSteps(),
				"",
				new IterablesExt.ReduceFunction<String,StepBean>() {
					@Override
					public String apply(String log, StepBean step) {
						ResultBean result = step.getResult();

						if (result != null && result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
							for (String message : result.getErrorMessage()) {
								log += "\n" + message;
							}
						}

						List<String> outputs = step.getOutput();
						if (outputs != null && !outputs.isEmpty()) {
							log += "\n\n" + Joiner.on("\n").join(outputs);
						}

						return log;
					}
				});
	}

	/**
	 * Sums the step durations, each scaled by 10^9, so a result duration of "0.25" adds
	 * 250000000.0. Steps without a result or a duration add nothing.
	 */
	private Double getElementDuration(final ElementBean element) {
		return IterablesExt.reduce(element.getSteps(),
				0.0,
				new IterablesExt.ReduceFunction<Double,StepBean> (){
					@Override
					public Double apply(Double duration, StepBean step) {
						if (step.getResult() != null && step.getResult().getDuration() != null) {
							// Durations are parsed with a decimal point, whatever the server's
							// default locale. An unparsable duration is logged and adds nothing.
							Locale currentLocale = Locale.ROOT;
							NumberFormat numberFormat = NumberFormat.getInstance(currentLocale);
							try {
								// NumberFormat.parse reads only a leading number, so any text
								// after the digits is ignored; a string with no leading number
								// throws ParseException.
								duration += 1000000000 * numberFormat.parse(step.getResult().getDuration()).doubleValue();
							} catch (NumberFormatException | ParseException e) {
								logger.error("Invalid duration: {}, locale: {}", step.getResult().getDuration(), currentLocale);
							}
						}

						return duration;
					}
				});
	}
}
