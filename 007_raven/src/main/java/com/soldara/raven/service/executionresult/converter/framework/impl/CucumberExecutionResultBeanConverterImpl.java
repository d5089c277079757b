/*
 * Converts Cucumber feature results into an ExecutionResultBean, handing Test Execution lookup and
 * per-example test-key resolution to a CucumberFeatureResolver. Each feature yields one test run
 * per Test key, whose single context result holds the examples tagged with that key. Runs from all
 * features are then merged by key into one run each. At every level, the status is the one
 * TestRunStatusComparator orders last, and durations are summed from steps up to examples and then
 * to the context.
 */
package com.soldara.raven.service.executionresult.converter.framework.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExampleBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.executionresult.converter.framework.CucumberExecutionResultBeanConverter;
import com.soldara.raven.service.impl.AbstractExecutionResultBeanConverter;
import com.soldara.raven.service.impl.cucumber.CucumberFeatureResolver;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatusComparator;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.RavenDateFormatterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to convert Cucumber JSON model elements to Raven ExecutionResult Model.
 */
public class CucumberExecutionResultBeanConverterImpl extends AbstractExecutionResultBeanConverter implements CucumberExecutionResultBeanConverter {
    private static final Logger logger = LoggerFactory.getLogger(CucumberExecutionResultBeanConverterImpl.class);
    /**
     * Context name used when a feature's context is null or blank.
     */
    private static final String NAME_PLACEHOLDER = "-";

    private final CucumberFeatureResolver featureResolver;
    /**
     * Formats the current time that is stamped as start and finish on each built run.
     */
    private final RavenDateFormatterInterface dateFormatter;

    /**
     * Uses the shared RavenDateFormatter instance; the configuration, issue types and language
     * manager go only to the resolver.
     */
    public CucumberExecutionResultBeanConverterImpl(
            final RavenConfiguration configuration,
            final RavenIssueTypeService issueTypeService,
            final TestStatusManager testStatusManager,
            final GherkinLanguageManager languageManager,
            final IssueManager issueManager
    ){
        super(
                testStatusManager,
                issueManager
        );

        this.dateFormatter = RavenDateFormatter.getInstance();

        this.featureResolver = new CucumberFeatureResolver(testStatusManager, languageManager, issueTypeService, issueManager, configuration);
    }

    /**
     * Works like the public constructor but takes the date formatter from the caller; it is
     * package-private.
     */
    CucumberExecutionResultBeanConverterImpl(
            final RavenConfiguration configuration,
            final RavenIssueTypeService issueTypeService,
            final TestStatusManager testStatusManager,
            final GherkinLanguageManager languageManager,
            final IssueManager issueManager,
            final RavenDateFormatterInterface dateFormatter
    ) {
        super(
            testStatusManager,
            issueManager
        );

        this.dateFormatter = dateFormatter;

        this.featureResolver = new CucumberFeatureResolver(testStatusManager, languageManager, issueTypeService, issueManager, configuration);
    }

    @Override
    public ExecutionResultBean convert(@Nonnull final FeatureBean... featureBeans) {
        final ExecutionResultBean execution = new ExecutionResultBean();

        final Optional<Issue> executionIssue = this.featureResolver.resolveTestExecution(featureBeans);

        // An empty Optional leaves the execution key null.
        execution.setTestExecutionKey(executionIssue.map(Issue::getKey)
                .orElse(null));

        execution.setTests(buildTests(featureBeans));

        return execution;
    }

    /**
     * Merges the per-feature runs by Test key, keeping first-seen key order; each key rescans the
     * full run list, so cost grows with keys times runs. Results and evidences are appended in run
     * order. For example, runs for K from F1 and F2 become one run with both results and with F2's
     * start and finish.
     */
    private List<TestRunBean> buildTests(@Nonnull final FeatureBean[] featureBeans) {
        final List<TestRunBean> testRuns = Stream.of(featureBeans)
                .map(this::buildTestRuns)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        return testRuns.stream()
                .map(TestRunBean::getTestKey)
                .distinct()
                .map(testKey -> {
                    final TestRunBean testRun = new TestRunBean();

                    // PASS seeds the reduction and stays a candidate, so the merged status is
                    // never one the comparator orders before PASS.
                    testRun.setStatus(NativeTestRunStatus.PASS.getName());
                    testRun.setEvidences(new ArrayList<>());
                    testRun.setResults(new ArrayList<>());

                    testRuns.stream()
                            .filter(mergedTestRun -> testKey.equals(mergedTestRun.getTestKey()))
                            .forEach(mergedTestRun -> {
                                testRun.setTestKey(testKey);

                                testRun.setStatus(this.reduceStatuses(Stream.of(
                                        mergedTestRun.getStatus(),
                                        testRun.getStatus()
                                )).getName());
                                testRun.getResults().addAll(mergedTestRun.getResults());
                                testRun.getEvidences().addAll(mergedTestRun.getEvidences());
                                // Start and finish are overwritten on each match, so the last
                                // matching run's times remain.
                                testRun.setStart(mergedTestRun.getStart());
                                testRun.setFinish(mergedTestRun.getFinish());
                            });

                    return testRun;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns nothing for a feature with no elements; otherwise each distinct key across all
     * examples gets one run. For examples {0: ({A, B}, s0), 1: ({A}, s1)}, key A gets ranks 1 and
     * 2 and key B only rank 1.
     */
    private List<TestRunBean> buildTestRuns(@Nonnull final FeatureBean featureBean) {
        if (isEmptyFeature(featureBean)) {
            return Collections.emptyList();
        }

        // stripToNull turns whitespace-only text into null, so blank contexts also fall back to
        // the placeholder.
        final String context = Optional.ofNullable(StringUtils.stripToNull(featureBean.getContext()))
                .orElse(NAME_PLACEHOLDER);

        final Map<Integer, Pair<Set<String>, Collection<ExampleStepBean>>> examples = this.featureResolver
                .resolveExamples(featureBean);

        return examples.values()
                .stream()
                .map(Pair::getLeft)
                .flatMap(Collection::stream)
                .distinct()
                .map(testKey -> {
                    // The clock is read once per key, so start equals finish, and runs from one
                    // feature may carry slightly different times.
                    final String time = this.dateFormatter.format(new Date());
                    final TestRunBean testRun = new TestRunBean();
                    final ContextResultBean contextResult = new ContextResultBean();

                    contextResult.setName(context);
                    contextResult.getDetailExamples().addAll(collectExamples(examples, testKey));
                    // Duration and status are derived only after the examples are added, since
                    // both read them.
                    contextResult.setDuration(getContextDuration(contextResult));
                    contextResult.setStatus(getContextStatus(contextResult).getName());

                    testRun.setStart(time);
                    testRun.setFinish(time);
                    testRun.setTestKey(testKey);
                    testRun.setStatus(contextResult.getStatus());
                    testRun.getResults().add(contextResult);

                    return testRun;
                })
                .collect(Collectors.toList());
    }

    private boolean isEmptyFeature(final FeatureBean featureBean) {
        if (featureBean.getElements() == null){
            logger.error("Elements list is null, could not retrieve tests");
            return true;
        } else if (featureBean.getElements().isEmpty()){
            logger.error("Elements list is empty, there are no tests in elements list");
            return true;
        }

        return false;
    }

    /**
     * Builds an ExampleBean for each example whose key set contains testKey, with rank as the
     * 1-based index (index 0 becomes rank 1). Sorting by rank fixes the order whatever the map's
     * iteration order.
     */
    @NotNull
    private List<ExampleBean> collectExamples(
            final Map<Integer, Pair<Set<String>, Collection<ExampleStepBean>>> examples,
            final String testKey
    ) {
        return examples.entrySet()
                .stream()
                .filter(entry -> entry.getValue().getLeft().contains(testKey))
                .map(entry -> {
                    final ExampleBean exampleBean = new ExampleBean();

                    exampleBean.setStatus(this.collectStatus(entry.getValue().getRight()).getName());
                    exampleBean.setDuration(this.sumDurations(entry.getValue().getRight()));
                    exampleBean.setRank(entry.getKey() + 1);
                    exampleBean.getSteps().addAll(entry.getValue().getRight());

                    return exampleBean;
                })
                .sorted(Comparator.comparingInt(ExampleBean::getRank))
                .collect(Collectors.toList());
    }

    @NotNull
    TestRunStatus collectStatus(final Collection<ExampleStepBean> steps) {
        return this.reduceStatuses(steps.stream()
                .map(ExampleStepBean::getStatus));
    }

    @NotNull
    private TestRunStatus getContextStatus(final ContextResultBean contextResult) {
        return this.reduceStatuses(contextResult.getDetailExamples().stream()
                .map(ExampleBean::getStatus));
    }

    @NotNull
    private TestRunStatus reduceStatuses(final Stream<String> statuses) {
        return statuses
                .map(this.getTestStatusManager()::toTestRunStatus)
                .sorted(new TestRunStatusComparator().reversed())
                .findFirst()
                .orElse(NativeTestRunStatus.TODO);
    }

    /**
     * Adds up the example durations; with no examples the total is 0.
     */
    private long getContextDuration(final ContextResultBean contextResult) {
        return contextResult.getDetailExamples().stream()
                .map(ExampleBean::getDuration)
                .mapToLong(Long::longValue)
                .sum();
    }

    /**
     * Adds up the step durations, giving each example's duration.
     */
    private long sumDurations(final Collection<ExampleStepBean> steps) {
        return steps.stream()
                .map(ExampleStepBean::getDuration)
                .mapToLong(Long::longValue)
                .sum();
    }

}
