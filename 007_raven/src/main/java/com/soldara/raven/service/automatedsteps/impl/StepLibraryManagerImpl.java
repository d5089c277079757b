/*
 * Manages a per-project library of automated test steps and their labels: lookups, saving an
 * issue's steps, labelling, editing and merging. Every public method except saveTestSteps first
 * resolves the project by key and checks a browse or edit permission. It reports failure as a
 * localized RavenError, either as an Either left or as a present Optional, rather than throwing.
 * Edits and merges first narrow the affected issues to those the logged-in user can edit that
 * issueTypeService.isPreCondition accepts, and the test versions to non-archived ones. They pass
 * these id sets to AutomatedStepLibraryRepository and then publish an event. Steps read from the
 * repository are turned into REST beans through toStepBean.
 */
package com.soldara.raven.service.automatedsteps.impl;

import com.atlassian.event.api.EventPublisher;
import io.atlassian.fugue.Either;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.LibraryStepMergeEvent;
import com.soldara.raven.event.LibraryStepUpdatedEvent;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.rest.internal.steplibrary.beans.AutoStepBean;
import com.soldara.raven.rest.internal.steplibrary.beans.IssueCountBean;
import com.soldara.raven.rest.internal.steplibrary.beans.StepLabelBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.automatedsteps.TestStepsSyntaxHelperManager;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.RavenError;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own besides the injected collaborators and the logger, so each call works
 * only from its arguments, the repository and the logged-in user.
 */
public class StepLibraryManagerImpl implements StepLibraryManager {
    private static final Logger logger = LoggerFactory.getLogger(StepLibraryManagerImpl.class);

    /**
     * Used by findStepLabels when the caller gives a null, zero or negative limit.
     */
    private static final int DEFAULT_LIMIT = 50;
    private static final String PROJECT_NOT_FOUND_KEY = "raven.automated-step-library.error.project-not-found";
    private static final String STEP_NOT_FOUND_KEY = "raven.automated-step-library.error.step-not-found";
    private static final String GENERIC_ERROR_KEY = "raven.automated-step-library.error.generic";

    /**
     * Repository failures come back as plain strings; they are logged with this format while
     * callers only receive the generic localized error.
     */
    private static final String DB_ERROR_LOG_FORMAT = "Found a database layer error: {}";

    private final AutomatedStepLibraryRepository stepRepository;
    private final TestStepsSyntaxHelperManager syntaxHelperManager;
    private final I18nHelper i18nHelper;
    private final PermissionService permissionService;
    private final EventPublisher eventPublisher;
    private final SearchService searchService;
    private final RavenConfiguration ravenConfiguration;
    private final IssueSearcher issueSearcher;
    private final RavenIssueSearchService issueSearchService;
    private final TestVersionManager testVersionManager;
    private final RavenIssueTypeService issueTypeService;

    public StepLibraryManagerImpl(AutomatedStepLibraryRepository stepRepository, TestStepsSyntaxHelperManager syntaxHelperManager, I18nHelper i18nHelper, PermissionService permissionService, EventPublisher eventPublisher, SearchService searchService, RavenConfiguration ravenConfiguration, IssueSearcher issueSearcher, RavenIssueSearchService issueSearchService, TestVersionManager testVersionManager, RavenIssueTypeService issueTypeService) {
        this.stepRepository = stepRepository;
        this.syntaxHelperManager = syntaxHelperManager;
        this.i18nHelper = i18nHelper;
        this.permissionService = permissionService;
        this.eventPublisher = eventPublisher;
        this.searchService = searchService;
        this.ravenConfiguration = ravenConfiguration;
        this.issueSearcher = issueSearcher;
        this.issueSearchService = issueSearchService;
        this.testVersionManager = testVersionManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public Either<RavenError<String>, List<StepLabelBean>> findStepLabels(String projectKey, Integer limit) {
        // The project is looked up before the permission check, so an unknown key yields NOT_FOUND
        // and a known but unbrowsable project yields FORBIDDEN.
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        }
        if (!permissionService.canBrowseProjectIssues(project.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step.browse-issues", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        long projectId = project.get().getId();
        // For example, a limit of 10 stays 10, while null, 0 or -3 all become 50.
        int usedLimit = (limit != null && limit > 0) ? limit : DEFAULT_LIMIT;

        List<AutomatedLabel> labels = stepRepository.findTopLabels(projectId, usedLimit);
        return Either.right(labels.stream().map(it -> new StepLabelBean(it.getID(), it.getName())).collect(Collectors.toList()));
    }

    @Override
    public Either<RavenError<String>, List<AutoStepBean>> findAutoSteps(String projectKey, String text, Set<Long> ids) {
        // Passes a null limit; the repository's search methods receive it unchanged and decide
        // what null means.
        return findAutoStepsLimited(projectKey, text, ids, null);
    }

    @Override
    public Either<RavenError<String>, List<AutoStepBean>> findAutoStepsLimited(String projectKey, String text, Set<Long> ids, @Nullable Integer limit) {
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        }

        if (!permissionService.canBrowseProjectIssues(project.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step.browse-issues", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        long projectId = project.get().getId();
        List<AutomatedStep> automatedSteps;
        // Four cases: label ids plus text search within those labels using the limit; label ids
        // alone return every step with those labels; text alone searches the whole project using
        // the limit; neither returns all project steps. The limit is ignored in the last two
        // non-search branches, and text made only of whitespace counts as no text.
        if (CollectionUtils.isNotEmpty(ids)) {
            if (StringUtils.isNotBlank(text)) {
                automatedSteps = stepRepository.searchStepsByLabelIds(projectId, text.trim(), ids, limit);
            } else {
                automatedSteps = stepRepository.findStepsByLabelIds(projectId, ids);
            }
        } else if (StringUtils.isNotBlank(text)) {
            automatedSteps = stepRepository.searchSteps(projectId, text.trim(), limit);
        } else {
            automatedSteps = stepRepository.findStepsByEntity(projectId);
        }

        // Each bean carries the step's labels deduplicated and sorted, as built by toStepBean.
        List<AutoStepBean> beans = automatedSteps.stream()
                .map(this::toStepBean)
                .collect(Collectors.toList());

        return Either.right(beans);
    }

    @Override
    public Either<RavenError<String>, List<StepLabelBean>> findStepLabelsByText(String projectKey, String text) {
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        }
        if (!permissionService.canBrowseProjectIssues(project.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step.browse-issues", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        long projectId = project.get().getId();
        // The text goes to the repository as given; unlike findAutoStepsLimited it is neither
        // trimmed nor checked for blankness here.
        List<AutomatedLabel> labels = stepRepository.searchLabels(projectId, text);
        return Either.right(labels.stream().map(it -> new StepLabelBean(it.getID(), it.getName())).collect(Collectors.toList()));
    }

    @Override
    public Optional<RavenError<String>> saveTestSteps(@Nonnull Issue issue, List<String> steps, Integer existingStepsCount) {
        // With saving switched off this returns an empty Optional, the same value as a successful
        // save, so callers cannot tell a skip from a save.
        if (!ravenConfiguration.isTestStepsSavingEnabled()) {
            logger.debug(" ~^~^~^~^ #### Saving test steps disabled");
            return Optional.empty();
        }

        // A null issue throws NullPointerException here; a null project id on the issue is instead
        // reported as a SERVER_ERROR below.
        Long projectId = Objects.requireNonNull(issue).getProjectId();
        long issueId = issue.getId();
        if (projectId != null) {
            long startedTime = System.nanoTime();
            logger.debug(" ~^~^~^~^ #### Saving test steps of issue {}", issueId);

            // No project lookup or permission check happens in this method; the repository
            // replaces the issue's steps using the existing count it is given.
            stepRepository.replaceSteps(projectId, issueId, steps, existingStepsCount);

            logger.debug(" ~^~^~^~^ #### Finished saving test steps of issue {}. Elapsed Time in ms: {}",
                    issueId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
            return Optional.empty();
        } else {
            logger.error("Project for issue {} is null", issueId);
            return Optional.of(RavenError.error(i18nHelper.getText(GENERIC_ERROR_KEY), ErrorCollection.Reason.SERVER_ERROR));
        }
    }

    @Override
    public Optional<RavenError<String>> saveStepLabels(String projectKey, long stepId, Set<String> labels) {
        // Requires edit permission on steps, not just browse permission, because labels are
        // written.
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Optional.of(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        } else if (!permissionService.canEditSteps(project.get())) {
            return Optional.of(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step-edit.labels", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }
        // A missing step and a step belonging to another project give the same NOT_FOUND message,
        // so the caller cannot tell the two cases apart.
        Optional<AutomatedStep> step = stepRepository.findStepById(stepId);
        if (!step.isPresent()) {
            logger.error("Step {} does not exist or got deleted", stepId);
            return Optional.of(RavenError.error(i18nHelper.getText(STEP_NOT_FOUND_KEY, String.valueOf(stepId), projectKey), ErrorCollection.Reason.NOT_FOUND));
        }

        long projectId = project.get().getId();
        // Steps are scoped by entity id, which must equal the project id for the step to be
        // treated as part of this project.
        if (step.get().getEntityId() != projectId) {
            logger.error("Step {} does not exist or got deleted", stepId);
            return Optional.of(RavenError.error(i18nHelper.getText(STEP_NOT_FOUND_KEY, String.valueOf(stepId), projectKey), ErrorCollection.Reason.NOT_FOUND));
        }

        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Saving labels for step {}", stepId);

        // addLabels reports failure as a present string, which is logged and replaced by the
        // generic SERVER_ERROR.
        Optional<String> error = stepRepository.addLabels(projectId, stepId, labels);

        logger.debug(" ~^~^~^~^ #### Finished saving labels for step {}. Elapsed Time in ms: {}",
                stepId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));

        if (error.isPresent()) {
            logger.error(DB_ERROR_LOG_FORMAT, error.get());
            return Optional.of(RavenError.error(i18nHelper.getText(GENERIC_ERROR_KEY), ErrorCollection.Reason.SERVER_ERROR));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Either<RavenError<String>, List<AutoStepBean>> editStep(String projectKey, long stepId, String stepText, Set<String> labels) {
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        } else if (!permissionService.canEditSteps(project.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step-edit", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        // The syntax helper validates the raw text; its error is returned unchanged, and its
        // parsed text is what gets stored and compared for duplicates.
        Either<RavenError<String>, String> parsedSteps = parseSteps(stepText);
        if (parsedSteps.isLeft()) {
            return Either.left(parsedSteps.left().get());
        }

        String text = parsedSteps.right().get();
        long projectId = project.get().getId();
        // Filtering on entity id makes a step from another project look missing rather than
        // forbidden.
        Optional<AutomatedStep> automatedStep = stepRepository.findStepById(stepId)
                .filter(step -> step.getEntityId() == projectId);

        if (!automatedStep.isPresent()) {
            logger.error("Step {} does not exist in project {}, or got deleted", stepId, projectKey);
            return Either.left(RavenError.error(i18nHelper.getText(STEP_NOT_FOUND_KEY, String.valueOf(stepId), projectKey), ErrorCollection.Reason.NOT_FOUND));
        }

        // Compares the stored step with the raw input ignoring case, so stored "Given a user" and
        // input "given A USER" only update labels. That path publishes no event and returns the
        // step object fetched before the labels were added.
        if (StringUtils.equals(StringUtils.upperCase(automatedStep.get().getStep()), StringUtils.upperCase(stepText))) {
            // Saving only the labels
            if (stepRepository.addLabels(projectId, stepId, labels).isPresent()) {
                return Either.left(RavenError.error(i18nHelper.getText(GENERIC_ERROR_KEY), ErrorCollection.Reason.SERVER_ERROR));
            } else {
                return Either.right(Collections.singletonList(toStepBean(automatedStep.get())));
            }
        }

        // Any other project step already holding the new parsed text blocks the edit; the text is
        // HTML-escaped before going into the message.
        Optional<AutomatedStep> existing = stepRepository.findStepByText(projectId, text);
        if (existing.isPresent()) {
            logger.error("The step {} already exists in the Project {}", text, projectId);
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.duplicated-step", StringEscapeUtils.escapeHtml4(text), projectKey), ErrorCollection.Reason.SERVER_ERROR));
        }

        // Only issues the user can edit and non-archived test versions are candidates; if both
        // sets are empty the step is locked and FORBIDDEN is returned.
        Set<Long> editableIssueIds = getEditableIssueIds(stepId);
        Set<Integer> editableTestVersionIds = getEditableTestVersionIds(stepId);

        if (CollectionUtils.isEmpty(editableTestVersionIds) && CollectionUtils.isEmpty(editableIssueIds)) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step-edit-locked", StringEscapeUtils.escapeHtml4(automatedStep.get().getStep())), ErrorCollection.Reason.FORBIDDEN));
        }

        Either<RavenError<String>, List<AutoStepBean>> response = applyStepEdit(projectId, stepId, text, labels, editableIssueIds, editableTestVersionIds);
        // The event is published whatever applyStepEdit returned, carrying the old text, the new
        // parsed text and the two id sets used.
        eventPublisher.publish(new LibraryStepUpdatedEvent(UserUtil.getLoggedInUser(), stepId, automatedStep.get().getStep(), text, editableIssueIds, editableTestVersionIds));
        return response;
    }

    @Override
    public Either<RavenError<String>, List<AutoStepBean>> mergeSteps(String projectKey, String text, Set<Long> stepIds, Set<String> labels) {
        Optional<Project> project = ProjectUtil.findProject(projectKey);
        if (!project.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        } else if (!permissionService.canEditSteps(project.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step-edit", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        Either<RavenError<String>, String> parsedSteps = parseSteps(text);
        if (parsedSteps.isLeft()) {
            return Either.left(parsedSteps.left().get());
        }

        String parsedText = parsedSteps.right().get();

        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Saving merge");

        long projectId = project.get().getId();
        Optional<AutomatedStep> masterStep = stepRepository.findStepByText(projectId, parsedText);

        Map<Long, String> stepsToMerge;
        if (masterStep.isPresent()) {
            if (stepIds.stream().noneMatch(it -> it.longValue() == masterStep.get().getID())) {
                logger.error("The step {} was not selected to merge", text);
                return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.master-step-not-selected", StringEscapeUtils.escapeHtml4(text)), ErrorCollection.Reason.VALIDATION_FAILED));
            }
            // The master is left out so it survives the merge; null lookups and steps of other
            // projects are dropped, and on a repeated id the first mapping is kept.
            stepsToMerge = stepRepository.findStepsByIds(stepIds.toArray(new Long[stepIds.size()]))
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(step -> step.getID() != masterStep.get().getID())
                    .filter(step -> step.getEntityId() == projectId)
                    .collect(Collectors.toMap(AutomatedStep::getID, AutomatedStep::getStep, (first, second) -> first));
        } else {
            // Without a master every selected step of this project is merged, and the repository
            // gets the parsed text for the resulting step.
            stepsToMerge = stepRepository.findStepsByIds(stepIds.toArray(new Long[stepIds.size()]))
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(step -> step.getEntityId() == projectId)
                    .collect(Collectors.toMap(AutomatedStep::getID, AutomatedStep::getStep, (first, second) -> first));
        }

        // Empty when every id was missing, belonged to another project, or only the master was
        // selected.
        if (MapUtils.isEmpty(stepsToMerge)) {
            logger.error("No valid steps to merge");
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.steps-to-merge-empty", projectKey), ErrorCollection.Reason.VALIDATION_FAILED));
        }

        // Editable targets are gathered from the steps being merged away, not from the master.
        Set<Long> editableIssueIds = getEditableIssueIdsForSteps(stepsToMerge.keySet().toArray(new Long[stepsToMerge.size()]));
        Set<Integer> editableTestVersionIds = getEditableTestVersionIdsForSteps(stepsToMerge.keySet().toArray(new Long[stepsToMerge.size()]));

        if (CollectionUtils.isEmpty(editableTestVersionIds) && CollectionUtils.isEmpty(editableIssueIds)) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step-merge-locked"), ErrorCollection.Reason.FORBIDDEN));
        }

        // The repository reports either an error string or the set of resulting steps, which is
        // returned as beans.
        Either<String, Set<AutomatedStep>> merge = stepRepository.mergeSteps(projectId, parsedText, stepsToMerge.keySet(), labels, editableIssueIds, editableTestVersionIds);

        logger.debug(" ~^~^~^~^ #### Finished saving merge. Elapsed Time in ms: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));

        if (merge.isLeft()) {
            logger.error(DB_ERROR_LOG_FORMAT, merge.left().get());
            return Either.left(RavenError.error(i18nHelper.getText(GENERIC_ERROR_KEY), ErrorCollection.Reason.SERVER_ERROR));
        }

        // The event lists the former texts of the merged steps, copied into an immutable set,
        // together with the targets that were changed.
        eventPublisher.publish(new LibraryStepMergeEvent(UserUtil.getLoggedInUser(), parsedText, ImmutableSet.copyOf(stepsToMerge.values()), editableIssueIds, editableTestVersionIds));
        return Either.right(toStepBeans(merge.right().get()));
    }

    /**
     * Loads every issue linked to the step, then keeps only those passing filterEditableIssues;
     * the debug lines time the whole lookup.
     */
    private Set<Long> getEditableIssueIds(long stepId) {
        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Fetching editable issues for step with id {}", stepId);

        Set<Long> allIssueIds = stepRepository.findIssueIds(stepId);

        Set<Long> editableIssueIds = filterEditableIssues(allIssueIds);

        logger.debug(" ~^~^~^~^ #### Finished fetching editable issues for step with id {}. Elapsed Time in ms: {}",
                stepId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
        return editableIssueIds;
    }

    /**
     * Here "editable" means the test version still exists and is not archived; no user permission
     * is checked for test versions.
     */
    private Set<Integer> getEditableTestVersionIds(long stepId) {
        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Fetching editable test versions for step with id {}", stepId);

        Set<Integer> allTestVersionIds = stepRepository.findTestVersionIds(stepId);

        Set<Integer> editableTestVersionIds = collectTestVersionIds(allTestVersionIds);

        logger.debug(" ~^~^~^~^ #### Finished fetching editable test versions for step with id {}. Elapsed Time in ms: {}",
                stepId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));

        return editableTestVersionIds;
    }

    /**
     * Same as getEditableTestVersionIds but over several steps at once, as needed by a merge.
     */
    private Set<Integer> getEditableTestVersionIdsForSteps(@Nonnull Long[] steps) {
        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Fetching editable issues for {} steps", steps.length);

        Set<Integer> allTestVersionIds = stepRepository.findTestVersionIdsByStepIds(steps);

        Set<Integer> editableTestVersionIds = collectTestVersionIds(allTestVersionIds);

        logger.debug(" ~^~^~^~^ #### Finished Fetching editable issues for {} steps. Elapsed Time in ms: {}",
                steps.length, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));

        return editableTestVersionIds;
    }

    /**
     * Same as getEditableIssueIds but over several steps at once, as needed by a merge.
     */
    private Set<Long> getEditableIssueIdsForSteps(@Nonnull Long[] steps) {
        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Fetching editable issues for {} steps", steps.length);

        Set<Long> allIssueIds = stepRepository.findIssueIdsByStepIds(steps);

        Set<Long> editableIssueIds = filterEditableIssues(allIssueIds);

        logger.debug(" ~^~^~^~^ #### Finished Fetching editable issues for {} steps. Elapsed Time in ms: {}",
                steps.length, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
        return editableIssueIds;
    }

    @Override
    public Either<RavenError<String>, IssueCountBean> countEditableIssues(@Nonnull Long[] steps, @Nonnull String projectKey) {
        Optional<Project> prj = ProjectUtil.findProject(projectKey);
        if (!prj.isPresent()) {
            return Either.left(RavenError.error(i18nHelper.getText(PROJECT_NOT_FOUND_KEY, projectKey), ErrorCollection.Reason.NOT_FOUND));
        }
        if (!permissionService.canBrowseProjectIssues(prj.get())) {
            return Either.left(RavenError.error(i18nHelper.getText("raven.automated-step-library.error.step.browse-issues", projectKey), ErrorCollection.Reason.FORBIDDEN));
        }

        long startedTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Fetching editable issues for {} steps", steps.length);

        Set<Long> allIssueIds = stepRepository.findIssueIdsByStepIds(steps);

        Set<Long> editableIssueIds = issueSearchService.collectIssueIds(allIssueIds);
        // The first number is the count of linked ids that collectIssueIds did not return; for
        // example, 10 linked and 7 returned gives 3.
        long noOfEditableIssues = allIssueIds.size() - editableIssueIds.size();

        // Builds JQL covering exactly those leftover ids, one "id in (...)" clause per page-sized
        // chunk, joined with " or ". Because the clauses pass through a set, their order is not
        // fixed; with no leftover ids there are no clauses at all.
        Iterable<List<Long>> partition = partitionIssues(allIssueIds, editableIssueIds);
        Set<String> jqls = StreamSupport.stream(partition.spliterator(), false)
            .filter(CollectionUtils::isNotEmpty)
            .map(this::toIdInClause)
            .collect(Collectors.toSet());
        String jql = String.join(" or ", jqls);

        logger.debug(" ~^~^~^~^ #### Finished Fetching editable issues for {} steps. Elapsed Time in ms: {}",
            steps.length, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
        return Either.right(new IssueCountBean(noOfEditableIssues, jql, editableIssueIds.size()));
    }

    /**
     * Returns the ids of allIssueIds missing from issues, split into lists of at most the bulk
     * page size, with the last list possibly shorter.
     */
    private Iterable<List<Long>> partitionIssues(Set<Long> allIssueIds, Set<Long> issues) {
        Set<Long> excluded = allIssueIds.stream()
            .filter(id -> !issues.contains(id))
            .collect(Collectors.toSet());
        return Iterables.partition(excluded, LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue());
    }

    /**
     * Splits ids into page-sized chunks and runs one JQL search per chunk as the logged-in user.
     * It then keeps the issues the user can edit that issueTypeService.isPreCondition accepts. A
     * failed search for a chunk contributes no issues, so those ids count as not editable, and an
     * empty input produces no chunks and an empty set.
     */
    private Set<Long> filterEditableIssues(Collection<Long> issueIds) {
        return StreamSupport.stream(Iterables.partition(issueIds, LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue()).spliterator(), false)
                .filter(CollectionUtils::isNotEmpty)
                .map(this::joinIds)
                .map(this::searchIssues)
                .flatMap(Collection::stream)
                .filter(permissionService::canEditIssue)
                .filter(issueTypeService::isPreCondition)
                .map(Issue::getId)
                .collect(Collectors.toSet());
    }

    /**
     * The partition only groups ids; findTestVersions still looks up each id on its own.
     */
    private Set<Integer> collectTestVersionIds(Collection<Integer> testVersionIds) {
        return StreamSupport.stream(Iterables.partition(testVersionIds, LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue()).spliterator(), false)
                .filter(CollectionUtils::isNotEmpty)
                .map(this::findTestVersions)
                .flatMap(Collection::stream)
                .map(Entity::getID)
                .collect(Collectors.toSet());
    }

    /**
     * Ids with no test version and archived versions are dropped, so only live versions remain.
     */
    private List<TestVersion> findTestVersions(Collection<Integer> ids) {
        return ids.stream()
                .map(testVersionManager::findTestVersion)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(it -> !it.getIsArchived())
                .collect(Collectors.toList());
    }

    /**
     * The JQL string is parsed for the current user and rebuilt through JqlQueryBuilder. The
     * search uses an unlimited pager, so a whole chunk comes back in one call.
     */
    private List<Issue> searchIssues(String issueIds) {
        ApplicationUser user = UserUtil.getLoggedInUser();
        String jql = " issue in (" + issueIds + ")";

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(searchService.parseQuery(user, jql).getQuery());
        try {
            return issueSearcher.search(builder.buildQuery(), user, PagerFilter.getUnlimitedFilter())
                    .getResults();
        } catch (SearchException e) {
            // A SearchException is logged and turned into an empty list, so the caller continues
            // as if no issues matched.
            logger.error("An error has occurred while getting tests: {}", e.getLocalizedMessage());
            return Collections.emptyList();
        }
    }

    /**
     * For example, [10001, 10002] becomes "10001, 10002", which searchIssues places inside "issue
     * in (...)".
     */
    private String joinIds(Collection<Long> ids) {
        return ids.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
    }

    /**
     * For example, [10001, 10002] becomes "id in (10001, 10002)".
     */
    private String toIdInClause(Collection<Long> ids) {
        return ids.stream()
            .map(String::valueOf)
            .collect(Collectors.joining(", ", "id in (", ")"));
    }

    /**
     * Chooses between rewriting the step everywhere and editing only the given targets. The choice
     * compares the count of all linked test versions with the count of editable ones; issue ids
     * play no part in it.
     */
    private Either<RavenError<String>, List<AutoStepBean>> applyStepEdit(long projectId, long stepId,
                                                                         String text, Set<String> labels,
                                                                         Set<Long> issueIds, Set<Integer> testVersionIds) {
        Either<String, Set<AutomatedStep>> response;
        Set<Integer> allTestVersionIds = stepRepository.findTestVersionIds(stepId);

        // For example, 3 linked versions all unarchived gives 3 == 3 and a full update, while one
        // archived gives 2 != 3 and a limited edit. A step with no test versions at all also takes
        // the full-update path.
        if (allTestVersionIds.size() == testVersionIds.size()) { //Can edit everything
            long startedTime = System.nanoTime();
            logger.debug(" ~^~^~^~^ #### Editing step forcefully");

            response = stepRepository.updateStep(projectId, stepId, text, labels);

            logger.debug(" ~^~^~^~^ #### Finished editing step forcefully. Elapsed Time: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
        } else {
            long startedTime = System.nanoTime();
            logger.debug(" ~^~^~^~^ #### Editing step");

            // The limited edit receives the editable issue and test version ids so that only those
            // targets get the new text.
            response = stepRepository.editStep(projectId, stepId, text, labels, issueIds, testVersionIds);

            logger.debug(" ~^~^~^~^ #### Finished editing step. Elapsed Time in ms: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime));
        }

        if (response.isLeft()) {
            logger.error(DB_ERROR_LOG_FORMAT, response.left().get());
            return Either.left(RavenError.error(i18nHelper.getText(GENERIC_ERROR_KEY), ErrorCollection.Reason.SERVER_ERROR));
        }

        return Either.right(toStepBeans(response.right().get()));
    }

    private List<AutoStepBean> toStepBeans(Collection<AutomatedStep> steps) {
        return steps.stream()
                .map(this::toStepBean)
                .collect(Collectors.toList());
    }

    /**
     * Label names are deduplicated and sorted in natural String order, which is case-sensitive, so
     * "Zeta" sorts before "alpha".
     */
    private AutoStepBean toStepBean(@Nonnull AutomatedStep step) {
        List<String> stepLabels = Arrays.stream(step.getAutomatedLabels())
                .map(AutomatedLabel::getName)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        return new AutoStepBean(step.getID(), step.getStep(), stepLabels);
    }

    /**
     * Delegates to the current syntax helper, giving either a localized error or the parsed text
     * of a single step; editStep and mergeSteps use the parsed text from here on.
     */
    private Either<RavenError<String>, String> parseSteps(String text) {
        return syntaxHelperManager.getSyntaxHelper().parseSingleStep(text);
    }

}
