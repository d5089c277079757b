/*
 * Turns parts of a Cucumber report (steps, hooks and scenario-level hooks) into `ExampleStepBean`
 * rows for concrete subclasses. The caller passes one shared rank counter, and each new bean first
 * increments it. Ranks therefore continue across steps and hooks; starting from `START_RANK` (0),
 * the first bean gets rank 1. Each bean's embeddings become `EvidenceBean`s named after the step's
 * rank and a per-bean evidence index. The report result is mapped to a status through
 * `TestStatusManager`. Keyword checks through `GherkinLanguageManager` and two issue-type
 * predicates are also shared with subclasses.
 */
package com.soldara.raven.service.impl.cucumber;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.cucumber.ElementBean;
import com.soldara.raven.beans.cucumber.EvidenceSupport;
import com.soldara.raven.beans.cucumber.HookBean;
import com.soldara.raven.beans.cucumber.ResultBean;
import com.soldara.raven.beans.cucumber.StepBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.EvidenceExtensionUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.tika.mime.MimeTypeException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Superclass for cucumber example step mappers.
 */
abstract class CucumberExampleStepMapper {
    private static final Logger logger = LoggerFactory.getLogger(CucumberExampleStepMapper.class);

    /**
     * The filename for an evidence within the step.
     * E.g.: evidence_step_0_0.png, evidence_step_4_3.txt (step number, evidence number)
     */
    private static final String EVIDENCE_STEP_NAME_PATTERN = "evidence_step_{0}_{1}{2}";

    /**
     * The initial indeces for step.
     */
    static final int START_RANK = 0;

    private final TestStatusManager testStatusManager;
    private final GherkinLanguageManager gherkinLanguageManager;

    CucumberExampleStepMapper(@Nonnull TestStatusManager testStatusManager, @Nonnull GherkinLanguageManager gherkinLanguageManager) {
        this.testStatusManager = testStatusManager;
        this.gherkinLanguageManager = gherkinLanguageManager;
    }

    /**
     * The bean's type comes from the root element passed in, not from the step itself. Evidences
     * are built after the rank is incremented, so their file names carry the same number as the
     * bean's rank.
     */
    @NotNull ExampleStepBean toExampleStep(@Nonnull StepBean step, @Nonnull AtomicInteger rank,
                                           @Nonnull CucumberModel.StepType rootType) {

        final ExampleStepBean stepBean = new ExampleStepBean();
        final AtomicInteger evidenceCount = new AtomicInteger(0);

        stepBean.setKeyword(step.getKeyword());
        stepBean.setName(step.getName());
        stepBean.setRank(rank.incrementAndGet());
        stepBean.setType(rootType.name()); //type of root element

        stepBean.getEvidences().addAll(buildEvidences(step, evidenceCount, rank));
        applyResult(stepBean, step.getResult());

        return stepBean;
    }


    /**
     * Plain before/after hooks become beans of type `hook`.
     */
    @NotNull Collection<ExampleStepBean> hooksToExampleSteps(@Nonnull List<HookBean> hooks, @Nonnull AtomicInteger rank,
                                                             @Nonnull CucumberModel.HookKind kind) {
        return convertHooks(hooks, rank, kind, false);
    }

    /**
     * The same hook beans become type `scenario` when they belong to a scenario, not to a single
     * step.
     */
    @NotNull Collection<ExampleStepBean> scenariosToExampleSteps(@Nonnull List<HookBean> scenario, @Nonnull AtomicInteger rank,
                                                                 @Nonnull CucumberModel.HookKind kind) {
        return convertHooks(scenario, rank, kind, true);
    }

    /**
     * Converts cucumber (before|after) hooks (or scenarios) to example steps.
     */
    @NotNull private Collection<ExampleStepBean> convertHooks(@Nonnull List<HookBean> hooks, @Nonnull AtomicInteger rank,
                                                              @Nonnull CucumberModel.HookKind kind, boolean scenario) {

        // One bean is created for each hook, in list order. The rank is shared, and the evidence
        // index starts at zero for each bean.
        return hooks.stream().map(hook -> {
            final ExampleStepBean stepBean = new ExampleStepBean();
            final AtomicInteger evidenceCount = new AtomicInteger(0);

            //just use the kind within the step bean
            stepBean.setKeyword(kind.name());
            stepBean.setRank(rank.incrementAndGet());
            stepBean.setType(scenario ? CucumberModel.StepType.scenario.name() : CucumberModel.StepType.hook.name());

            stepBean.getEvidences().addAll(buildEvidences(hook, evidenceCount, rank));
            applyResult(stepBean, hook.getResult());

            if (null != hook.getMatch()) {
                stepBean.setName(hook.getMatch().getLocation());
            }
            return stepBean;
        }).collect(Collectors.toList());
    }

    /**
     * Compares the element's keyword with the background keywords known to the language manager.
     */
    boolean isBackgroundElement(ElementBean element) {
        return gherkinLanguageManager.getBackgroundKeywords().contains(element.getKeyword());
    }

    /**
     * Both scenario and scenario outline keywords count as a scenario.
     */
    boolean isScenarioElement(ElementBean element) {
        return gherkinLanguageManager.getScenarioKeywords().contains(element.getKeyword()) ||
            gherkinLanguageManager.getScenarioOutlineKeywords().contains(element.getKeyword());
    }

    /**
     * Returns an empty pair of a string set and an example step collection.
     */
    @NotNull ImmutablePair<Set<String>, Collection<ExampleStepBean>> emptyResult() {
        // New mutable collections are made on each call, so callers can add to the result.
        return ImmutablePair.of(Sets.newHashSet(), Lists.newArrayList());
    }

    public TestStatusManager getTestStatusManager() {
        return testStatusManager;
    }

    /**
     * Sets the duration, error message and status within the step bean from the given result.
     */
    private void applyResult(@Nonnull ExampleStepBean stepBean, ResultBean result) {
        // A null result leaves duration, error message and status unset on the bean.
        Optional.ofNullable(result).ifPresent(it -> {
            stepBean.setDuration(toDurationMillis(result.getDuration()));
            // A blank or whitespace-only error message is stored as null.
            stepBean.setErrorMessage(StringUtils.stripToNull(result.getErrorMessage()));
            final TestRunStatus status = testStatusManager.toTestRunStatus(result.getStatus());
            stepBean.setStatus(status.getName());
        });
    }

    private Long toDurationMillis(Double durationWrapper) {
        // Rounds to the nearest whole number. For example, 12.6 becomes 13 and 12.4 becomes 12;
        // null stays null.
        return Optional.ofNullable(durationWrapper).map(Math::round).orElse(null);
    }

    private List<EvidenceBean> buildEvidences(@Nonnull EvidenceSupport base, @Nonnull AtomicInteger evidenceCount, @Nonnull AtomicInteger stepCount) {
        // A null or empty embedding list gives an empty list.
        if (CollectionUtils.isEmpty(base.getEmbeddings())) {
            logger.debug("No evidences for step: {}", base);
            return Collections.emptyList();
        }

        return base.getEmbeddings().stream().<Optional<EvidenceBean>>map(embeddingBean -> {
            try {
                // If the MIME type is unsupported, this throws before the evidence index is taken.
                // That embedding is dropped, and later evidences keep contiguous numbers.
                String extension = EvidenceExtensionUtil.getEvidenceExtension(embeddingBean.getMime_type());
                // The name uses the current step rank and the next evidence index, with the
                // extension appended directly. For example, rank 3 with two embeddings gives
                // indexes 0 and 1.
                String filename = MessageFormat.format(EVIDENCE_STEP_NAME_PATTERN, stepCount.get(), evidenceCount.getAndIncrement(), extension);
                return Optional.of(new EvidenceBean(embeddingBean.getData(), filename, embeddingBean.getMime_type()));
            } catch (MimeTypeException e) {
                logger.error("Unsupported Mime type",e);
            }
            return Optional.empty();
        }).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    /**
     * Predicate that determines if a given raven issue code represents a test.
     */
    static class TestIssueTypePredicate implements Predicate<RavenIssueType> {

        /**
         * Matches only the Test issue type.
         */
        public boolean matchesIssueType(RavenIssueType issueType) {
            return RavenIssueType.TEST.equals(issueType);
        }

        @Override
        public String toString() {
            return RavenIssueType.TEST.getLabel();
        }

        @Override
        public boolean test(RavenIssueType issueType) {
            return matchesIssueType(issueType);
        }

    }

    /**
     * Predicate that determines if a given raven issue code represents a test execution or a sub-task test execution.
     */
    static class TestExecutionIssueTypePredicate implements Predicate<RavenIssueType> {

        /**
         * Matches both the test execution type and the sub-task test execution type.
         */
        public boolean matchesIssueType(RavenIssueType issueType) {
            return RavenIssueType.TESTEXECUTION.equals(issueType) ||
                RavenIssueType.SUBTASKTESTEXECUTION.equals(issueType);
        }

        @Override
        public String toString() {
            // Joins the two types' text with " AND "; the first uses its label and the second its
            // enum name.
            return Joiner.on(" AND ").join(
                RavenIssueType.TESTEXECUTION.getLabel(),
                RavenIssueType.SUBTASKTESTEXECUTION.name());
        }

        @Override
        public boolean test(RavenIssueType issueType) {
            return matchesIssueType(issueType);
        }
    }
}
