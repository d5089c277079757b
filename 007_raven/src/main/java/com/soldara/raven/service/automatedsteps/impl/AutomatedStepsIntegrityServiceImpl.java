package com.soldara.raven.service.automatedsteps.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityResult;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityService;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelperManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.RavenError;

import io.atlassian.fugue.Either;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library of a project holds the steps parsed from the Gherkin definition of each Cucumber test version
 * (linked by version) and of each Cucumber pre-condition (linked by issue).
 */
public class AutomatedStepsIntegrityServiceImpl implements AutomatedStepsIntegrityService {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedStepsIntegrityServiceImpl.class);

    private final AutomatedStepLibraryRepository stepRepository;
    private final TestStepsSyntaxHelperManager syntaxHelperManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final TestVersionManager testVersionManager;
    private final RavenIssueTypeService issueTypeService;
    private final IssueManager issueManager;

    public AutomatedStepsIntegrityServiceImpl(AutomatedStepLibraryRepository stepRepository,
            TestStepsSyntaxHelperManager syntaxHelperManager, RavenCustomFieldValueProvider customFieldValueProvider,
            CucumberDefinitionRepository cucumberDefinitionRepository, TestVersionManager testVersionManager,
            RavenIssueTypeService issueTypeService, IssueManager issueManager) {
        this.stepRepository = stepRepository;
        this.syntaxHelperManager = syntaxHelperManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.cucumberDefinitionRepository = cucumberDefinitionRepository;
        this.testVersionManager = testVersionManager;
        this.issueTypeService = issueTypeService;
        this.issueManager = issueManager;
    }

    /**
     * The Gherkin text of one owner of steps: a test version, or a pre-condition (no version).
     */
    private static final class Definition {
        private final Integer testVersionId;
        /**
         * May be null: a non-default Cucumber version with no stored definition has no text, which
         * parse treats as no steps.
         */
        private final String text;

        private Definition(Integer testVersionId, String text) {
            this.testVersionId = testVersionId;
            this.text = text;
        }
    }

    @Override
    public void ensureAutomatedSteps(Issue issue) {
        // Without a project there is no library to write to.
        if (issue == null || issue.getProjectId() == null) {
            return;
        }
        for (Definition definition : definitionsOf(issue)) {
            // Each Cucumber version replaces only its own links. A version that does not parse is
            // logged, and its old links stay as they were.
            Either<RavenError<String>, List<String>> steps = parse(definition.text);
            if (steps.isRight()) {
                stepRepository.replaceSteps(issue.getProjectId(), issue.getId(), steps.right().get(), definition.testVersionId);
            } else {
                logger.warn("Automated steps of issue {} cannot be parsed: {}", issue.getKey(), steps.left().get().getValues());
            }
        }
    }

    @Override
    public void removeAutomatedSteps(Issue issue) {
        if (issue != null) {
            stepRepository.unlinkIssue(issue.getId());
        }
    }

    @Override
    public void deleteAutomatedSteps(Issue issue) {
        removeAutomatedSteps(issue);
    }

    @Override
    public void handleProjectChange(Issue issue) {
        migrateSteps(issue);
    }

    /**
     * Moves the steps (with their labels) of an issue to the library of its current project; a test with
     * several Cucumber versions gets its steps parsed again.
     */
    @Override
    public void migrateSteps(Issue issue) {
        if (issue == null || issue.getProjectId() == null) {
            return;
        }
        List<Definition> definitions = definitionsOf(issue);
        // relinkSteps takes a single version id, so with several versions the links are dropped
        // and rebuilt from each version's definition instead.
        if (definitions.size() > 1) {
            stepRepository.unlinkIssue(issue.getId());
            ensureAutomatedSteps(issue);
            return;
        }
        // Null for a pre-condition and for an issue with no Cucumber version; otherwise the one
        // version's id.
        Integer testVersionId = definitions.isEmpty() ? null : definitions.get(0).testVersionId;
        stepRepository.relinkSteps(issue.getId(), issue.getProjectId(), testVersionId);
    }

    @Override
    public AutomatedStepsIntegrityResult checkTestAutomatedSteps(Project project) {
        return check(project, issueTypeService::isTest);
    }

    @Override
    public AutomatedStepsIntegrityResult checkPreconditionAutomatedSteps(Project project) {
        return check(project, issueTypeService::isPreCondition);
    }

    @Override
    public AutomatedStepsIntegrityResult fixTestAutomatedSteps(Project project) {
        return fix(project, issueTypeService::isTest);
    }

    @Override
    public AutomatedStepsIntegrityResult fixPreconditionAutomatedSteps(Project project) {
        return fix(project, issueTypeService::isPreCondition);
    }

    @Override
    public boolean hasOrphanSteps(Project project) {
        // A null project reports no orphans, and the fix methods below do nothing for it.
        return project != null && !stepRepository.findOrphanSteps(project.getId()).isEmpty();
    }

    @Override
    public boolean hasOrphanLabels(Project project) {
        return project != null && !stepRepository.findOrphanLabels(project.getId()).isEmpty();
    }

    @Override
    public void fixOrphanSteps(Project project) {
        if (project != null) {
            stepRepository.deleteOrphanSteps(project.getId());
        }
    }

    @Override
    public void fixOrphanLabels(Project project) {
        if (project != null) {
            stepRepository.deleteOrphanLabels(project.getId());
        }
    }

    private AutomatedStepsIntegrityResult check(Project project, Predicate<Issue> kind) {
        Map<String, RavenError<String>> invalid = new LinkedHashMap<>();
        boolean needsFix = false;
        for (Issue issue : projectIssues(project, kind)) {
            for (Definition definition : definitionsOf(issue)) {
                Either<RavenError<String>, List<String>> steps = parse(definition.text);
                if (steps.isLeft()) {
                    // Only one error is kept per issue key: with two bad versions of one test, the
                    // later one overwrites the first.
                    invalid.put(issue.getKey(), steps.left().get());
                } else if (!new HashSet<>(steps.right().get()).equals(linkedSteps(issue, definition.testVersionId))) {
                    needsFix = true;
                }
            }
        }
        return new AutomatedStepsIntegrityResult(invalid, needsFix);
    }

    private AutomatedStepsIntegrityResult fix(Project project, Predicate<Issue> kind) {
        Map<String, RavenError<String>> invalid = new LinkedHashMap<>();
        for (Issue issue : projectIssues(project, kind)) {
            for (Definition definition : definitionsOf(issue)) {
                Either<RavenError<String>, List<String>> steps = parse(definition.text);
                if (steps.isLeft()) {
                    invalid.put(issue.getKey(), steps.left().get());
                } else {
                    // Rewrites every definition that parses, even one whose links already match.
                    stepRepository.replaceSteps(project.getId(), issue.getId(), steps.right().get(), definition.testVersionId);
                }
            }
        }
        // needsFix is always false after a fix; the map lists what could not be rebuilt.
        return new AutomatedStepsIntegrityResult(invalid, false);
    }

    private Set<String> linkedSteps(Issue issue, Integer testVersionId) {
        List<AutomatedStepIssue> links = testVersionId == null
                ? stepRepository.findLinksByIssue(issue.getId())
                : stepRepository.findLinksByTestVersion(testVersionId);
        return links.stream()
                .filter(link -> testVersionId != null || link.getTestVersionId() == null)
                .map(AutomatedStepIssue::getAutomatedStep)
                .filter(Objects::nonNull)
                .map(step -> step.getStep())
                .collect(Collectors.toSet());
    }

    private List<Definition> definitionsOf(Issue issue) {
        // Pre-condition is tested first; an issue that is neither a pre-condition nor a test gives
        // no definitions.
        if (issueTypeService.isPreCondition(issue)) {
            return customFieldValueProvider.isCucumberPrecondition(issue)
                    ? Collections.singletonList(new Definition(null, customFieldValueProvider.getPreconditionConditions(issue)))
                    : Collections.emptyList();
        }
        if (!issueTypeService.isTest(issue)) {
            return Collections.emptyList();
        }
        List<Definition> definitions = new ArrayList<>();
        for (TestVersion version : testVersionManager.getTestVersions(issue.getId())) {
            if (testVersionManager.isCucumberVersion(version)) {
                String text = cucumberDefinitionRepository.findByTestVersionId(version.getID())
                        .map(CucumberDefinition::getValue)
                        .orElseGet(() -> version.getIsDefault() ? customFieldValueProvider.getTestSteps(issue) : null);
                definitions.add(new Definition(version.getID(), text));
            }
        }
        return definitions;
    }

    private Either<RavenError<String>, List<String>> parse(String text) {
        // Blank or null text counts as no steps, not as an error, and the syntax helper is not
        // asked.
        if (StringUtils.isBlank(text)) {
            return Either.right(Collections.emptyList());
        }
        return syntaxHelperManager.getSyntaxHelper().parseSteps(text);
    }

    private List<Issue> projectIssues(Project project, Predicate<Issue> kind) {
        if (project == null) {
            return Collections.emptyList();
        }
        Collection<Long> issueIds;
        try {
            // A failure to read the project is logged and gives no issues, so check reports
            // nothing invalid and needsFix false.
            issueIds = issueManager.getIssueIdsForProject(project.getId());
        } catch (Exception e) {
            logger.error("Could not read the issues of project {}", project.getKey(), e);
            return Collections.emptyList();
        }
        // A null id collection counts as empty; ids with no issue object are skipped.
        return Optional.ofNullable(issueIds).orElse(Collections.emptyList()).stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(kind)
                .collect(Collectors.toList());
    }
}
