/*
 * Converts parsed NUnit 2 or NUnit 3 report beans into an ExecutionResultBean whose test runs are
 * keyed by Jira test keys. Suites are first flattened into a suite-to-cases map. Each suite's and
 * each case's properties and categories are then resolved against Jira into requirement keys,
 * linked tests and labels. Every case becomes a context result holding its status, log and
 * duration, and cases that resolve to the same key are merged into one entry. The inherited
 * buildTestRun then turns each entry into a TestRunBean.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.lang.Pair;
import com.soldara.raven.beans.XMLImporterPropertiesBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.beans.nunit.CategoriesBean;
import com.soldara.raven.beans.nunit.CategoryBean;
import com.soldara.raven.beans.nunit.PropertiesBean;
import com.soldara.raven.beans.nunit.PropertyBean;
import com.soldara.raven.beans.nunit.TestCaseBean;
import com.soldara.raven.beans.nunit.TestSuiteBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.executionresult.converter.framework.NUnitExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NUnitExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter implements NUnitExecutionResultBeanConverter {
	
	/**
	 * Property names are matched case-insensitively in parseProperties; any other name is treated
	 * as a possible issue key or, failing that, a label.
	 */
	private static final String REQUIREMENT_PROPERTY = "requirement";
	private static final String TEST_PROPERTY = "test";
	private static final String PASSED_RESULT = "passed";
	private static final String FAILED_RESULT = "failed";
	private static final String FAILURE_RESULT = "failure";
	private static final String SUCCESS_RESULT = "success";
	private static final String ERROR_RESULT = "error";
	
	/**
	 * Callers must pass one of these exact strings as nunitVersion; any other value collects no
	 * test cases, so the result holds an empty test list.
	 */
	public static final String NUNIT_2_VERSION = "2";
	public static final String NUNIT_3_VERSION = "3";

	private static final Logger LOG = LoggerFactory.getLogger(NUnitExecutionResultBeanConverterImpl.class);

	private final RavenIssueTypeService issueTypeService;

	private final RequirementService requirementService;
	
	private final JQLTestSearcherHelper jqlTestSearcherHelper;

	private final IssueManager issueManager;

	public NUnitExecutionResultBeanConverterImpl(RavenIssueTypeService issueTypeService, TestStatusManager testStatusManager,
			RequirementService requirementService, IssueManager issueManager, JQLTestSearcherHelper jqlTestSearcherHelper) {
		super(testStatusManager, issueManager);
		this.issueTypeService = issueTypeService;
		this.requirementService = requirementService;
		this.jqlTestSearcherHelper = jqlTestSearcherHelper;
		this.issueManager = issueManager;
	}

	@Override
	public ExecutionResultBean convertToExecutionResult(String projectKey, String nunitVersion, TestSuiteBean... testSuiteBeans) {

		ExecutionResultBean executionResultBean = new ExecutionResultBean();

		executionResultBean.setTests(buildTestRuns(projectKey, nunitVersion, testSuiteBeans));

		return executionResultBean;
	}

	private List<TestRunBean> buildTestRuns(String projectKey, String nunitVersion, TestSuiteBean... testSuiteBeans) {
		// Create auxiliary containers
		Map<String, Pair<List<ContextResultBean>, TestInfoBean>> testPairs = new LinkedHashMap<>();
		// Insertion-ordered maps keep the output runs in the order their suites and keys were
		// first met.
		Map<TestSuiteBean, List<TestCaseBean>> testCases = new LinkedHashMap<>();
		List<TestRunBean> finalTestRuns = new ArrayList<>();

		for (TestSuiteBean testSuite : testSuiteBeans) {

			// The version decides the report tree shape: NUnit 3 nests suites and cases directly,
			// NUnit 2 nests them under a results element.
			if (NUNIT_3_VERSION.equals(nunitVersion)) {
				collectTestCases(testSuite, testCases);
			} else if (NUNIT_2_VERSION.equals(nunitVersion)) {
				collectResultTestCases(testSuite, testCases);
			}
		}

		// Get test cases information
		for (TestSuiteBean suite : testCases.keySet()) {

			// Parse suite properties
			XMLImporterPropertiesBean parsedProperties = parseProperties(suite.getProperties());

			// The suite is skipped if one of its properties could not be resolved
			if (parsedProperties.getHasErrors()) {
				// hasErrors is set only when a "test" property names an issue that does not exist,
				// so one bad key drops every case of the suite.
				continue;
			}

			// Get suite's category properties
			parsedProperties.concat(parseCategories(suite.getCategories()));

			for (TestCaseBean test : testCases.get(suite)) {

				// Get test ID, definition and name
				String testID = "";
				String testDefinition = "";
				if (NUNIT_3_VERSION.equals(nunitVersion)) {
					// NUnit 3 identity is class plus method, e.g. class Calc.Tests and method Adds
					// give Calc.Tests.Adds; the definition keeps only the method name, cut to 255
					// characters.
					testID = test.getClassName() + "." + test.getMethodName();
					testDefinition = StringUtils.substring(test.getMethodName(), 0, 255);
				} else if (NUNIT_2_VERSION.equals(nunitVersion)) {
					// NUnit 2 uses the case's full name both as identity and, truncated to 255
					// characters, as definition.
					testID = test.getName();
					testDefinition = StringUtils.substring(test.getName(), 0, 255);
				}

				String testName;
				// With id 7 and name Adds the context is named "TestCase 7 - Adds"; without an id
				// it is "TestCase Adds".
				if (test.getId() != null) {
					testName = "TestCase " + test.getId() + " - " + test.getName();
				} else {
					testName = "TestCase " + test.getName();
				}

				// Parse test case properties
				XMLImporterPropertiesBean parsedTestProperties = parseProperties(test.getProperties());
				// Unlike the suite check, a bad test key here drops only this case.
				if (parsedTestProperties.getHasErrors()) {
					continue;
				}

				// Get test case's category properties
				parsedTestProperties.concat(parseCategories(test.getCategories()));

				// The case's own properties and categories are merged before the suite's;
				// createTestPair takes the first entry of getTests(), so this order decides which
				// linked test it uses when several are present.
				parsedTestProperties.concat(parsedProperties);

				Pair<String, Pair<ContextResultBean, TestInfoBean>> testPair = createTestPair(test, projectKey, parsedTestProperties,
						testName, testDefinition, testID);

				if (testPair != null) {

					List<ContextResultBean> contextList = new ArrayList<>();
					TestInfoBean infoBean;
					// A key already seen gets this context appended and its labels and requirement
					// keys unioned into the stored info bean; the newer info bean's other fields
					// are dropped. E.g. two cases both linked to ABC-1 produce one run with two
					// contexts.
					if (testPairs.containsKey(testPair.first())) {
						contextList = testPairs.get(testPair.first()).first();
						infoBean = testPairs.get(testPair.first()).second();
						Set<String> updatedSet = infoBean.getLabels();
						updatedSet.addAll(testPair.second().second().getLabels());
						infoBean.setLabels(updatedSet);
						Set<String> updatedRequirements = infoBean.getRequirementKeys();
						updatedRequirements.addAll(testPair.second().second().getRequirementKeys());
						infoBean.setRequirementKeys(updatedRequirements);
					} else {
						infoBean = testPair.second().second();
					}

					contextList.add(testPair.second().first());

					Pair<List<ContextResultBean>, TestInfoBean> updatedExecution = Pair.nicePairOf(contextList, infoBean);

					testPairs.put(testPair.first(), updatedExecution);
				}

			}
		}

		// Build TestRunList from Test Pairs
		for (String key : testPairs.keySet()) {
			// The inherited buildTestRun turns each key with its contexts and info bean into one
			// run.
			TestRunBean testRun = buildTestRun(key, testPairs.get(key));
			finalTestRuns.add(testRun);
		}

		return finalTestRuns;
	}

	/**
	 * Recurses into child suites before recording the suite itself, so deeper suites enter the map
	 * first; a suite with no direct cases is not recorded.
	 */
	private void collectTestCases(TestSuiteBean suite, Map<TestSuiteBean, List<TestCaseBean>> testCases) {
		if (!suite.getTestSuites().isEmpty()) {
			for (TestSuiteBean testSuite : suite.getTestSuites()) {
				collectTestCases(testSuite, testCases);
			}
		}
		if (!suite.getTestCases().isEmpty()) {
			testCases.put(suite, suite.getTestCases());
		}
	}
	
	/**
	 * A suite whose results element is null contributes nothing and is not descended into.
	 */
	private void collectResultTestCases(TestSuiteBean suite, Map<TestSuiteBean, List<TestCaseBean>> testCases) {
		if (suite.getResults() != null && !suite.getResults().getTestSuites().isEmpty()) {
			for (TestSuiteBean testSuite : suite.getResults().getTestSuites()) {
				collectResultTestCases(testSuite, testCases);
			}
		}
		if (suite.getResults() != null && !suite.getResults().getTestCases().isEmpty()) {
			testCases.put(suite, suite.getResults().getTestCases());
		}
	}
	
	/**
	 * Resolves each property value against Jira into a requirement key, a test issue or a label,
	 * gathering every PropertiesBean group into one result.
	 */
	private XMLImporterPropertiesBean parseProperties(List<PropertiesBean> properties) {

		XMLImporterPropertiesBean parsedPropertiesBean = new XMLImporterPropertiesBean();

		for (PropertiesBean propBean : properties) {

			for (PropertyBean property : propBean.getProperty()) {

				String propertyName = property.getName();
				String propertyValue = property.getValue();

				if (REQUIREMENT_PROPERTY.equalsIgnoreCase(propertyName)) {

					if (propertyValue != null) {
						String preProcessedName = preProcessKey(propertyValue);
						MutableIssue possibleIssue = ComponentAccessor.getIssueManager().getIssueObject(preProcessedName);
						// A missing requirement is only logged, and an existing issue that is not
						// a requirement is ignored without a log.
						if (possibleIssue != null) {
							if (requirementService.isRequirementIssue(possibleIssue)) {
								parsedPropertiesBean.addRequirement(preProcessedName);
							}
						} else {
							LOG.warn("Could not get requirement issue with key= {}", preProcessedName);
						}
					}
				} else if (TEST_PROPERTY.equalsIgnoreCase(propertyName)) {

					if (propertyValue != null) {
						String preProcessedName = preProcessKey(propertyValue);
						MutableIssue possibleIssue = ComponentAccessor.getIssueManager().getIssueObject(preProcessedName);
						if (possibleIssue != null) {
							if (issueTypeService.isTest(possibleIssue)) {
								parsedPropertiesBean.addTest(possibleIssue);
							}
						} else {
							// Only a missing test key marks errors; an issue that exists but is
							// not a test is ignored without error.
							parsedPropertiesBean.setHasErrors(true);
							LOG.warn("Could not get test issue with key {}. Please make sure "
									+ "your Test Key exists in Jira", preProcessedName);
						}
					}
				} else {

					// If Issues don't exist they are Labels
					if (propertyValue != null) {
						// A label keeps the raw value, not the preprocessed key used for the
						// lookup.
						String regularName = propertyValue;
						String preProcessedName = preProcessKey(propertyValue);
						MutableIssue possibleIssue = ComponentAccessor.getIssueManager().getIssueObject(preProcessedName);

						if (possibleIssue != null) {
							if (requirementService.isRequirementIssue(possibleIssue)) {
								parsedPropertiesBean.addRequirement(preProcessedName);
							} else if (issueTypeService.isTest(possibleIssue)) {
								parsedPropertiesBean.addTest(possibleIssue);
							} else {
								parsedPropertiesBean.addLabel(regularName);
							}
						} else {
							parsedPropertiesBean.addLabel(regularName);
						}
					}
				}
			}
		}

		return parsedPropertiesBean;
	}

	/**
	 * Categories follow the same issue-or-label resolution as generic properties but never set
	 * hasErrors, and here labels keep the preprocessed name.
	 */
	private XMLImporterPropertiesBean parseCategories(List<CategoriesBean> categories) {
		XMLImporterPropertiesBean parsedPropertiesBean = new XMLImporterPropertiesBean();

		for (CategoriesBean categoryBean : categories) {

			for (CategoryBean category : categoryBean.getProperty()) {

				String categoryName = category.getName();

				// If Issues don't exist they are Labels
				if (categoryName != null) {
					String preProcessedName = preProcessKey(categoryName);
					MutableIssue possibleIssue = ComponentAccessor.getIssueManager().getIssueObject(preProcessedName);

					if (possibleIssue != null) {
						if (requirementService.isRequirementIssue(possibleIssue)) {
							parsedPropertiesBean.addRequirement(preProcessedName);
						} else if (issueTypeService.isTest(possibleIssue)) {
							parsedPropertiesBean.addTest(possibleIssue);
						} else {
							parsedPropertiesBean.addLabel(preProcessedName);
						}
					} else {
						parsedPropertiesBean.addLabel(preProcessedName);
					}
				}
			}
		}

		return parsedPropertiesBean;
	}

	// Create a pair with the test key and a pair with the context result bean and the test info bean
	private Pair<String, Pair<ContextResultBean, TestInfoBean>> createTestPair(TestCaseBean test, String projectKey,
			XMLImporterPropertiesBean parsedProperties, String testName, String testDefinition, String testID) {

		ContextResultBean context = new ContextResultBean();
		TestInfoBean testInfoBean = new TestInfoBean();
		String key;

		if (testName == null) {
			context.setName("-");
		} else {
			context.setName(testName);
		}

		// Get Test using the given test key
		if (!parsedProperties.getTests().isEmpty()) {

			// Only the first linked test is used. If the searcher finds no match for it, the info
			// bean carries just requirements and labels under this key.
			key = parsedProperties.getTests().get(0).getKey();

			Optional<IssueMatch> testID2 = jqlTestSearcherHelper.findTestForIssue(testID,
					issueManager.getIssueObject(key));
			if (testID2.isPresent()) {
				if (testID2.get().getTestVersionId() == null) {
					testInfoBean.setDefinition(testID);
				} else {
					testInfoBean.setTestVersionId(testID2.get().getTestVersionId());
				}
			}
		} else {
			// Without a linked test the JQL searcher looks the testID up within the project.
			Optional<IssueMatch> foundTest = jqlTestSearcherHelper.findTest(testID, projectKey); 
			
			if (foundTest.isPresent()) {
				key = foundTest.get().getTestKey();
				// A match without a version id is identified by its definition; otherwise the
				// version id alone identifies it.
				if (foundTest.get().getTestVersionId() == null) {
					testInfoBean.setDefinition(testID);
				} else {
					testInfoBean.setTestVersionId(foundTest.get().getTestVersionId());
				}
			} else {
				// No match: the info bean describes a new test and the key falls back to testID,
				// so repeated results of one unmatched test still merge into one run.
				testInfoBean.setSummary(testDefinition);
				testInfoBean.setDefinition(testID);
				testInfoBean.setProjectKey(projectKey);

				key = testID;
			}
		}

		// Fresh HashSets are built from the parsed lists, so duplicate labels or requirement keys
		// collapse into one.
		testInfoBean.setRequirementKeys(new HashSet<String>(parsedProperties.getRequirements()));
		testInfoBean.setLabels(new HashSet<String>(parsedProperties.getLabels()));

		TestRunStatus status;
		String log = "";
		if (PASSED_RESULT.equalsIgnoreCase(test.getResult()) || SUCCESS_RESULT.equalsIgnoreCase(test.getResult())) {
			status = NativeTestRunStatus.PASS;
		} else if (FAILED_RESULT.equalsIgnoreCase(test.getResult()) || FAILURE_RESULT.equalsIgnoreCase(test.getResult())
				|| ERROR_RESULT.equalsIgnoreCase(test.getResult())) {
			status = NativeTestRunStatus.FAIL;
			// Failure message and stack trace are concatenated with no separator; either may be
			// absent, leaving an empty log.
			if (test.getFailure() != null) {
				if (test.getFailure().getMessage() != null) {
					log += test.getFailure().getMessage().getMessage();
				}
				if (test.getFailure().getStackTrace() != null) {
					log += test.getFailure().getStackTrace().getStackTrace();
				}
			}
		} else {
			status = NativeTestRunStatus.TODO;
			if (test.getReason() != null && test.getReason().getMessage() != null) {
				log += test.getReason().getMessage().getMessage();
			}
		}

		context.setLog(log);

		context.setStatus(status.getName());

		Double duration = parseDuration(test);

		// Without a parsable duration or time the context's duration is left unset.
		if (duration != null) {
			context.setDuration(duration.longValue());
		}
		// Initialize evidences with an empty list
		context.setEvidences(new ArrayList<>());

		// The outer key is the Jira test key or, for unmatched tests, the testID, and is what
		// buildTestRuns merges on.
		return Pair.nicePairOf(key, Pair.nicePairOf(context, testInfoBean));
	}

	/**
	 * Duration text is parsed with the root locale, so a report written as "1.5" reads as 1.5
	 * seconds whatever the server's default locale is. A parse failure is only logged and yields
	 * null, leaving the run without a duration.
	 */
	private Double parseDuration(TestCaseBean test) {
		Double duration = null;
		Locale systemLocale = Locale.ROOT;
		// NumberFormat.parse reads only the leading number, so "2.5s" yields 2.5; grouping is
		// accepted, so "1,000.5" yields 1000.5.
		NumberFormat nf = NumberFormat.getInstance(systemLocale);
		// The duration attribute is preferred; time is read only when duration is null.
		if (test.getDuration() != null) {
			try {
				// E.g. "1.5" becomes 1.5 × 1e9 = 1,500,000,000 nanoseconds, later truncated by
				// longValue.
				Double testDuration = nf.parse(test.getDuration()).doubleValue();
				// Convert from Seconds to nanoseconds
				duration = testDuration * 1000000000;
			} catch (NumberFormatException | ParseException e) {
				LOG.error("Invalid duration: {}, locale: {}", test.getDuration(), systemLocale);
			}
		} else if (test.getTime() != null) {
			try {
				// Same seconds-to-nanoseconds conversion as above, applied to the time attribute.
				Double testTime = nf.parse(test.getTime()).doubleValue();
				// Convert from Seconds to nanoseconds
				duration = testTime * 1000000000;
			} catch (NumberFormatException | ParseException e) {
				LOG.error("Invalid time: {}, locale: {}", test.getTime(), systemLocale);
			}
		}
		return duration;
	}

}
