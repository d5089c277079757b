package com.soldara.raven.service.impl.cucumber;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.cucumber.ElementBean;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.cucumber.StepBean;
import com.soldara.raven.beans.cucumber.TagBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the issues a Cucumber JSON report refers to: the Test Execution named by the feature tags and,
 * for every scenario (or scenario outline example) tagged with Test issues, the example steps it ran.
 */
public class CucumberFeatureResolver extends CucumberExampleStepMapper {
    private static final Logger logger = LoggerFactory.getLogger(CucumberFeatureResolver.class);

    private static final String TAG_MARKER = "@";
    /**
     * A letter, then letters, digits or "_", a dash and digits. For example, "abc-12" passes and
     * is looked up as "ABC-12".
     */
    private static final Pattern ISSUE_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*-\\d+");

    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;
    private final RavenConfiguration configuration;

    public CucumberFeatureResolver(@Nonnull final TestStatusManager testStatusManager,
                                   @Nonnull final GherkinLanguageManager languageManager,
                                   @Nonnull final RavenIssueTypeService issueTypeService,
                                   @Nonnull final IssueManager issueManager,
                                   @Nonnull final RavenConfiguration configuration) {
        super(testStatusManager, languageManager);
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
        this.configuration = configuration;
    }

    /**
     * The first issue among the feature tags, in feature order, that is a Test Execution or a sub-task
     * Test Execution; empty when no tag names one.
     */
    @Nonnull
    public Optional<Issue> resolveTestExecution(@Nonnull final FeatureBean... featureBeans) {
        final TestExecutionIssueTypePredicate predicate = new TestExecutionIssueTypePredicate();
        // Null features and tags are skipped. The first matching tag across all features wins, and
        // findFirst stops further issue lookups after it.
        final Optional<Issue> executionIssue = Stream.of(featureBeans)
                .filter(Objects::nonNull)
                .map(FeatureBean::getTags)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .map(tag -> findIssue(tagName(tag), predicate))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();

        if (!executionIssue.isPresent()) {
            logger.info("Couldn't get {} from feature tags.", predicate);
        }
        return executionIssue;
    }

    /**
     * The examples of the feature, keyed by their position (from zero) among the scenarios that name
     * at least one Test. Each holds the keys of the Tests tagged on the scenario and its example steps:
     * before hooks, the steps of the background reported before it, its own steps and the after hooks,
     * ranked in that order from {@link #START_RANK} + 1.
     */
    @Nonnull
    public Map<Integer, Pair<Set<String>, Collection<ExampleStepBean>>> resolveExamples(@Nonnull final FeatureBean featureBean) {
        // Insertion order is kept, and keys run 0, 1, 2 with no gaps, because scenarios without a
        // Test take no number.
        final Map<Integer, Pair<Set<String>, Collection<ExampleStepBean>>> examples = new LinkedHashMap<>();
        if (featureBean.getElements() == null) {
            return examples;
        }

        // A Cucumber report repeats the background before every scenario it applies to.
        ElementBean background = null;
        for (ElementBean element : featureBean.getElements()) {
            if (element == null) {
                continue;
            }
            if (isBackgroundElement(element)) {
                // Kept only for the next scenario.
                background = element;
            } else if (isScenarioElement(element)) {
                final Set<String> testKeys = resolveTestKeys(element);
                if (testKeys.isEmpty()) {
                    // Such a scenario is logged and left out, but it still clears the background
                    // below.
                    logger.error("Could not get a {} key from the tags of scenario '{}'", new TestIssueTypePredicate(), element.getName());
                } else {
                    final ImmutablePair<Set<String>, Collection<ExampleStepBean>> example = emptyResult();
                    example.getLeft().addAll(testKeys);
                    example.getRight().addAll(toExampleSteps(background, element));
                    // The current size is the next free position.
                    examples.put(examples.size(), example);
                }
                // Cleared after every scenario, so a background is never attached to a later
                // scenario it was not reported before.
                background = null;
            } else {
                logger.debug("Skipping element '{}' with keyword '{}'", element.getName(), element.getKeyword());
            }
        }
        return examples;
    }

    private Collection<ExampleStepBean> toExampleSteps(final ElementBean background, @Nonnull final ElementBean scenario) {
        // One counter shared by all groups, so ranks keep increasing across hooks and steps in the
        // order added. Reordering the groups changes every later rank.
        final AtomicInteger rank = new AtomicInteger(START_RANK);
        final Collection<ExampleStepBean> steps = new ArrayList<>();

        // Before hooks go outermost first (background, then scenario). After hooks go innermost
        // first (scenario, then background).
        if (background != null) {
            steps.addAll(hooksToExampleSteps(nullToEmpty(background.getBefore()), rank, CucumberModel.HookKind.before));
        }
        steps.addAll(hooksToExampleSteps(nullToEmpty(scenario.getBefore()), rank, CucumberModel.HookKind.before));
        if (background != null) {
            for (StepBean step : nullToEmpty(background.getSteps())) {
                steps.add(toExampleStep(step, rank, CucumberModel.StepType.background));
            }
        }
        for (StepBean step : nullToEmpty(scenario.getSteps())) {
            steps.add(toExampleStep(step, rank, CucumberModel.StepType.scenario));
        }
        steps.addAll(hooksToExampleSteps(nullToEmpty(scenario.getAfter()), rank, CucumberModel.HookKind.after));
        if (background != null) {
            steps.addAll(hooksToExampleSteps(nullToEmpty(background.getAfter()), rank, CucumberModel.HookKind.after));
        }
        return steps;
    }

    /**
     * The keys of the Test issues named by the scenario tags, either plainly ("@ABC-1") or after the
     * configured test tag prefix or another word ending in "_" ("@TEST_ABC-1").
     */
    private Set<String> resolveTestKeys(@Nonnull final ElementBean element) {
        final TestIssueTypePredicate predicate = new TestIssueTypePredicate();
        final String prefix = configuration.getTestTagPrefix();
        // Drops duplicate keys and keeps tag order.
        final Set<String> keys = new LinkedHashSet<>();
        for (TagBean tag : nullToEmpty(element.getTags())) {
            String name = tagName(tag);
            // A null or empty prefix strips nothing. The prefix is matched case-sensitively and
            // removed only once.
            if (StringUtils.isNotEmpty(prefix) && StringUtils.startsWith(name, prefix)) {
                name = name.substring(prefix.length());
            }
            final Optional<Issue> issue = findIssue(name, predicate);
            if (issue.isPresent()) {
                keys.add(issue.get().getKey());
            } else if (StringUtils.contains(name, '_')) {
                // A tag such as "@TEST_ABC-1" without the configured prefix names the key after the last "_".
                findIssue(StringUtils.substringAfterLast(name, "_"), predicate).map(Issue::getKey).ifPresent(keys::add);
            }
        }
        return keys;
    }

    /**
     * The issue with the key, when it exists and its Raven type passes the predicate.
     */
    private Optional<Issue> findIssue(final String key, final Predicate<RavenIssueType> issueTypePredicate) {
        // Null, blank and non-key names are rejected before any issue lookup. Surrounding spaces
        // are ignored.
        if (StringUtils.isBlank(key) || !ISSUE_KEY.matcher(key.trim()).matches()) {
            return Optional.empty();
        }
        // Upper-cased with the root locale, so the key does not depend on the server locale.
        final Issue issue = issueManager.getIssueObject(key.trim().toUpperCase(Locale.ROOT));
        if (issue == null) {
            logger.debug("Could not get issue with key= {}", key);
            return Optional.empty();
        }
        final RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());
        // An issue with no Raven type never passes the predicate.
        if (issueType == null || !issueTypePredicate.test(issueType)) {
            logger.debug("Issue key= {} is not of type= {}", issue.getKey(), issueTypePredicate);
            return Optional.empty();
        }
        return Optional.of(issue);
    }

    /**
     * The tag name without its leading "@".
     */
    private static String tagName(final TagBean tag) {
        // Null stands for no name, and findIssue rejects it.
        if (tag == null || tag.getName() == null) {
            return null;
        }
        // Trimmed first so " @ABC-1" still loses its marker. Only one leading "@" is removed.
        return StringUtils.removeStart(tag.getName().trim(), TAG_MARKER);
    }

    private static <T> List<T> nullToEmpty(final List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
