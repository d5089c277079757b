/*
 * Converts a project's Zephyr test issues into Xray tests. For each issue it changes the issue
 * type, migrates steps and attachments, optionally links defects, updates labels and imports its
 * schedules as test runs. convert resolves the project, then convertProjectTests pages through the
 * matching issues in batches of up to 100. Each batch goes to convertBatch, which calls
 * convertIssue once per issue. Per-status tallies accumulate in ImportCounts and are published to
 * the progress state and the statistics at the end. Batches must run in order because the failures
 * so far set the search offset of the next page, and a shared staging area is filled and cleared
 * once per batch.
 */
package com.soldara.raven.zephyrimport.converter.impl;

import io.atlassian.fugue.Either;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.plugins.importer.external.ExternalProjectUtils;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.exception.ImportException2;
import com.soldara.raven.zephyrimport.util.SummaryBuilder;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.converter.ZephyrTestConverter;
import com.soldara.raven.zephyrimport.service.ZephyrAttachmentFileLocator;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;
import com.soldara.raven.zephyrimport.service.ZephyrTestRunImporterService;
import com.soldara.raven.zephyrimport.service.ImportHelper;
import com.soldara.raven.zephyrimport.service.DefectLinkTypeService;
import com.soldara.raven.zephyrimport.service.ZephyrStepService;
import com.soldara.raven.zephyrimport.service.impl.ConversionStatus;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.ScheduleExtractor;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;
import com.soldara.wrapper.ThreadedJiraCall;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only final collaborator references; per-run data travels in ImportCounts objects, the
 * caller's forkedSchedules map and the shared staging area.
 */
public class ZephyrTestConverterImpl implements ZephyrTestConverter
{
    private static final Logger logger = LoggerFactory.getLogger(ZephyrTestConverterImpl.class);

    /**
     * Page size of each issue search and step of the batch index; 250 tests give ceil(250 / 100) =
     * 3 batches.
     */
    private static final int BATCH_SIZE = 100;

    private static final int ZERO = 0;

    private final ProjectManager projectManager;

    /**
     * Counts Zephyr tests and resolves both issue type ids used to find and convert them.
     */
    private final ZephyrImporterService issueTypeService;

    private final ZephyrStepService stepService;

    /**
     * Migrates the attachments of each step id pair; see allStepsMatch.
     */
    private final ZephyrAttachmentFileLocator supportService;

    private final DefectLinkTypeService runLinkService;

    /**
     * Updates the labels of each issue whose type was changed.
     */
    private final ImportHelper issueSyncService;

    private final ZephyrTestRunImporterService testRunImporterService;

    /**
     * Cleared at the end of every batch whose search succeeded, so the next batch stages only its
     * own data.
     */
    private final ImportStagingArea stagingArea;

    /**
     * Counts the project's schedules for countTasks and stages the schedules of each batch's
     * issues.
     */
    private final ScheduleExtractor stagingAreaWriter;

    private final IssueSearcher issueSearcher;

    private final IssueService issueService;

    private final LabelService labelService;

    private final I18nHelper i18nHelper;

    private final ThreadedJiraCall threadedJiraCall;

    /**
     * Its logged-in user is set only around step and attachment migration in convertIssue.
     */
    private final JiraAuthenticationContext authenticationContext;
    
    public ZephyrTestConverterImpl(final ProjectManager projectManager, 
    	final ZephyrImporterService issueTypeService, 
    	final ZephyrStepService stepService, 
    	final ZephyrAttachmentFileLocator supportService,
        final DefectLinkTypeService runLinkService, 
        final ImportHelper issueSyncService,
        final ZephyrTestRunImporterService testRunImporterService, 
        final ImportStagingArea stagingArea,
        final ScheduleExtractor stagingAreaWriter,
        final IssueSearcher issueSearcher,
        final IssueService issueService,
        final LabelService labelService,
        final I18nHelper i18nHelper,
        final ThreadedJiraCall threadedJiraCall,
        final JiraAuthenticationContext authenticationContext) {
        
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.stepService = stepService;
        this.supportService = supportService;
        this.runLinkService = runLinkService;
        this.issueSyncService = issueSyncService;
        this.testRunImporterService = testRunImporterService;
        this.stagingArea = stagingArea;
        this.stagingAreaWriter = stagingAreaWriter;
        this.issueSearcher = issueSearcher;
        this.issueService = issueService;
        this.labelService = labelService;
        this.i18nHelper = i18nHelper;
        this.threadedJiraCall = threadedJiraCall;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns the total task count: one per Zephyr test, a second per test when defects are
     * linked, plus the project's schedule count. For example, 250 tests with defect linking and 40
     * schedules give 250 + 250 + 40 = 540. When there are no tests it returns 0 at once, and
     * schedules are not counted.
     */
    @Override
    public long countTasks(@Nonnull final ApplicationUser user, 
    		@Nonnull final ImportContext importContext) throws ImportException2 {
        long counted = ZERO;

        String projectKey = importContext.getProject().getKey();
        long testCount = issueTypeService.countZephyrTests(user, projectKey);

        if(testCount <= ZERO)
        {
            logger.info("No Zephyr Tests to Import");
            return ZERO;
        }
        counted += testCount;

        // defect linking is counted as a second pass over the same tests
        if(importContext.isLinkDefects())
        {
            counted += testCount;
        }

        // The mapping lambda ignores its argument and resolves importContext.getProject() again.
        // ImportException2 is thrown only when that lookup yields null; a null getProject()
        // already fails inside Optional.of.
        counted += Optional.of(importContext.getProject()) 
                .map(project -> ExternalProjectUtils.getProject(projectManager, importContext.getProject()))
                .map(project -> this.stagingAreaWriter.countSchedules(project.getId()))
                .orElseThrow(() -> new ImportException2("Project Not Found"));

        return counted;
    }

    /**
     * Runs lookup, conversion and reporting in that order. An unknown project key throws
     * ImportException2 from findProject before any issue is touched. Since this method declares no
     * checked exception, that exception propagates unchecked.
     */
    @Override
    public void convert(@Nonnull final ApplicationUser user, 
        final @Nonnull ImportContext importContext,
        final Map<ExecutionMappingKey, Long> forkedSchedules,
        final @Nonnull ProgressState state, 
        final @Nonnull ImportStatistics statistics) {

        long start = System.nanoTime();
        logger.debug("Start of Zephyr Test conversion");

        Project project = findProject(importContext);
        ImportCounts importCounts = convertProject(user, importContext, forkedSchedules, state, project);
        reportStatistics(state, importCounts, statistics);

        logger.debug("     ~^~^~^~^ #### Zephyr Test conversion done. Elapsed Time: {} ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * For tests and then schedules, publishes each of the three statuses to both the progress
     * state and the statistics. A status whose count is not positive is skipped, and a status
     * missing from a count map falls back to ConversionStatus.NO_ELEMENTS.
     */
    private void reportStatistics(final ProgressState state, 
        final ImportCounts convertFrom, 
        final ImportStatistics statistics) {
        // Wrapping the map in Optional and mapping it to get turns a missing SUCCESS key into
        // NO_ELEMENTS, the same effect that defaultIfNull has below.
        long successCount = Optional.of(convertFrom.getTestCounts()).map(r -> r.get(ConversionStatus.SUCCESS)).orElse(ConversionStatus.NO_ELEMENTS);
        if(successCount > 0) {
            state.addSuccessStatistic(i18nHelper.getText("xray-zephyrimport.progress.tests", successCount));
            statistics.addTestsSucceeded(successCount);
        }

        long succWithWarningCount = ObjectUtils.defaultIfNull(convertFrom.getTestCounts().get(ConversionStatus.SUCCESS_WITH_ERRORS), ConversionStatus.NO_ELEMENTS);
        if(succWithWarningCount > 0) {
            // The message reads the raw map value, which the check above has already shown to be
            // present and positive.
            state.addWarningStatistic(i18nHelper.getText("xray-zephyrimport.progress.tests", convertFrom.getTestCounts().get(ConversionStatus.SUCCESS_WITH_ERRORS)));
            statistics.addTestsWithWarnings(succWithWarningCount);
        }

        long errorCount = ObjectUtils.defaultIfNull(convertFrom.getTestCounts().get(ConversionStatus.FAILED), ConversionStatus.NO_ELEMENTS);
        if(errorCount > 0) {
            state.addErrorStatistic(i18nHelper.getText("xray-zephyrimport.progress.tests", convertFrom.getTestCounts().get(ConversionStatus.FAILED)));
            statistics.addTestsFailed(errorCount);
        }

        // Schedule counts repeat the same three checks, using the schedules message key.
        successCount = Optional.of(convertFrom.getScheduleCounts()).map(r -> r.get(ConversionStatus.SUCCESS)).orElse(ConversionStatus.NO_ELEMENTS);
        if(successCount > 0) {
            state.addSuccessStatistic(i18nHelper.getText("xray-zephyrimport.progress.schedules", successCount));
            statistics.addSchedulesSucceeded(successCount);
        }

        succWithWarningCount = ObjectUtils.defaultIfNull(convertFrom.getScheduleCounts().get(ConversionStatus.SUCCESS_WITH_ERRORS), ConversionStatus.NO_ELEMENTS);
        if(succWithWarningCount > 0) {
            state.addWarningStatistic(i18nHelper.getText("xray-zephyrimport.progress.schedules", convertFrom.getScheduleCounts().get(ConversionStatus.SUCCESS_WITH_ERRORS)));
            statistics.addSchedulesWithWarnings(succWithWarningCount);
        }

        errorCount = ObjectUtils.defaultIfNull(convertFrom.getScheduleCounts().get(ConversionStatus.FAILED), ConversionStatus.NO_ELEMENTS);
        if(errorCount > 0) {
            state.addErrorStatistic(i18nHelper.getText("xray-zephyrimport.progress.schedules", convertFrom.getScheduleCounts().get(ConversionStatus.FAILED)));
            statistics.addSchedulesFailed(errorCount);
        }
    }

    /**
     * Optional.of rejects a null project with a NullPointerException; the orElseGet fallback
     * applies only if convertProjectTests returns null.
     */
    @Nonnull
    private ImportCounts convertProject(@Nonnull final ApplicationUser user, 
        @Nonnull final ImportContext importContext, 
        final Map<ExecutionMappingKey, Long> forkedSchedules, 
        @Nonnull final ProgressState state, 
        @Nonnull final Project project) {
        return Optional.of(project)
            .map(p -> convertProjectTests(p, user, importContext, forkedSchedules, state))
            .orElseGet(ImportCounts::new);
    }

    /**
     * Looks the external project up by its current key; a null result becomes
     * ImportException2("Project not found").
     */
    @Nonnull
    private Project findProject(@Nonnull final ImportContext importContext) {
        return Optional.of(importContext.getProject())
            .map(ExternalProject::getKey)
            .map(projectManager::getProjectByCurrentKey)
            .orElseThrow(() -> new ImportException2("Project not found"));
    }

    @Nonnull
    private ImportCounts convertProjectTests(@Nonnull final Project project, 
        @Nonnull final ApplicationUser user,
        @Nonnull final ImportContext importContext, 
        final Map<ExecutionMappingKey, Long> forkedSchedules, 
        @Nonnull final ProgressState state) {

        // When either issue type id is missing, the errors are logged and empty counts are
        // returned, so nothing is searched or converted.
        Either<Pair<String, String>, ErrorCollection> initializedIssueTypeIds = getIssueTypeIds();

        if (initializedIssueTypeIds.isRight()) {
            initializedIssueTypeIds.right().get().getErrorMessages().forEach(logger::error);
            return new ImportCounts();
        }

        final String xrayTestIssueTypeId = initializedIssueTypeIds.left().get().getLeft();
        final String zephyrTestIssueTypeId = initializedIssueTypeIds.left().get().getRight();

        // Matches only issues of the Zephyr test type in this project, ordered by ascending id. A
        // converted issue therefore drops out of later searches, and the remaining issues keep a
        // stable order.
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        queryBuilder.where()
            .project(project.getId())
            .and().issueType(zephyrTestIssueTypeId);

        queryBuilder.orderBy().issueId(SortOrder.ASC);
        final Query query = queryBuilder.buildQuery();

        // Counted again here rather than taken from countTasks; for 250 tests, totalBatches is
        // ceil(2.5) = "3".
        long totalTests = issueTypeService.countZephyrTests(user, project.getKey());
        final String totalBatches = String.valueOf((int) Math.ceil(totalTests / (float) BATCH_SIZE));

        // A one-element array lets the lambda below update the running failure total; this relies
        // on the stream being sequential.
        final int[] failedTests = {ZERO};
        // each batch starts after the tests that failed in earlier batches: converted issues no longer match the Zephyr issue type query
        ImportCounts convertedIssues = IntStream.iterate(ZERO, i -> i + BATCH_SIZE)
                .limit((int) Math.ceil(totalTests / (float) BATCH_SIZE))
                .mapToObj(i -> String.valueOf((int) Math.ceil((i + 1) / (float) BATCH_SIZE)))
                .map(cb -> i18nHelper.getText("xray-zephyrimport.progress.current-batch", cb, totalBatches))
                .map(cb -> {
                    // Batch labels come from i = 0, 100, 200, giving ceil(1/100) = 1,
                    // ceil(101/100) = 2 and ceil(201/100) = 3; only the failure offset reaches the
                    // search. mergeFrom mutates and returns its receiver, so the first batch's
                    // ImportCounts becomes the total. With zero tests the stream is empty and a
                    // fresh ImportCounts is returned.
                    ImportCounts batchCounts = convertBatch(failedTests[0], cb, totalTests, query, importContext, xrayTestIssueTypeId, user, forkedSchedules, state);
                    // Adds this batch's failures to the offset for the next search; a batch with
                    // no FAILED entry adds NO_ELEMENTS.
                    failedTests[0] += ObjectUtils.defaultIfNull(batchCounts.getTestCounts().get(ConversionStatus.FAILED), ConversionStatus.NO_ELEMENTS).intValue();
                    return batchCounts;
                })
                .reduce(ImportCounts::mergeFrom)
                .orElseGet(ImportCounts::new);

        state.setStep(i18nHelper.getText("xray-zephyrimport.progress.convert-tests.finish"));

        // Runs once, after every batch has used the map, for each value in forkedSchedules.
        forkedSchedules.values().forEach(testRunImporterService::cleanUpSchedule);

        return convertedIssues;
    }

    /**
     * Returns Left(Xray id, Zephyr id) only when both ids are present. Otherwise it returns Right
     * with one message per missing id, so both problems are reported together.
     */
    private Either<Pair<String, String>, ErrorCollection> getIssueTypeIds() {
        Optional<String> zephyNewIssueTypeId = issueTypeService.getXrayTestIssueTypeId();
        Optional<String> zephyrTestIssueTypeId = issueTypeService.getZephyrTestIssueTypeId();

        final boolean success;
        ErrorCollection errorCollection = new SimpleErrorCollection();

        success = zephyNewIssueTypeId.isPresent() && zephyrTestIssueTypeId.isPresent();

        if(!zephyNewIssueTypeId.isPresent()) {
            errorCollection.addErrorMessage("Failed to obtain Xray Test Issue Type Id");
        }

        if(!zephyrTestIssueTypeId.isPresent()) {
            errorCollection.addErrorMessage("Failed to obtain Zephyr Test Issue Type Id");
        }

        return success ? Either.left(Pair.of(zephyNewIssueTypeId.get(), zephyrTestIssueTypeId.get())) : Either.right(errorCollection);
    }

    /**
     * Handles one page: search, stage schedules, optionally link defects, convert each issue,
     * import test runs, then clear the staging area. Each step feeds the next; for example, test
     * runs are imported only for ids that reached SUCCESS or SUCCESS_WITH_ERRORS.
     */
    private ImportCounts convertBatch(final int start, 
    	final String currentBatch, 
    	final long limit, 
    	final Query query, 
    	final @Nonnull ImportContext importContext, 
    	@Nonnull final String newIssueTypeId, 
    	final @Nonnull ApplicationUser user, 
    	final Map<ExecutionMappingKey, Long> forkedSchedules, 
    	@Nonnull final ProgressState state) {

        ImportCounts counts = new ImportCounts();
        // start is the number of tests that failed in earlier batches. end and
        // limit are only used in log messages; the page size comes from BATCH_SIZE in
        // searchIssues.
        int end = start < limit ? start + BATCH_SIZE : (int) limit;
        // With start 0 and limit 250, end is 100; once the failure offset reaches the limit, end
        // is clamped to the limit itself.
        logger.debug("Migrating the following batch of issues (issues: {} to {} of {})", start, end, limit);
        // A failed search yields empty counts for this batch instead of an exception. The
        // remaining batches still run and read the same page again.
        Optional<IssueSearchResults> searchResults = threadedJiraCall.run(() -> searchIssues(query, user, start, end, limit));

        if(!searchResults.isPresent()) {
            return counts;
        }

        IssueSearchResults issues = searchResults.get();

        // A duplicate id keeps its first key instead of throwing, as toMap would without a merge
        // function; the id list is deduplicated the same way.
        Map<Long, String> issueIdToKeyMap = issues.getResults().stream()
                .collect(Collectors.toMap(Issue::getId, Issue::getKey, (a1, a2) -> a1));
        List<Long> issuesToBeMigrated = issues.getResults().stream().map(Issue::getId).distinct().collect(Collectors.toList());

        state.setStep(i18nHelper.getText("xray-zephyrimport.progress.prepare-current-batch", currentBatch));
        // Schedules are staged before any issue changes type, using the ids exactly as the search
        // returned them.
        stagingAreaWriter.stageSchedules(importContext, forkedSchedules, issuesToBeMigrated);

        // Defect linking runs before conversion and works from the keys as the search returned
        // them.
        if(importContext.isLinkDefects()) {
            runLinkService.linkDefects(user, issueIdToKeyMap, currentBatch, state);
        }

        // Each issue yields a (status, id) pair, and the pairs are grouped into id sets per
        // status. FAILED holds the original id; the other two statuses hold the updated issue's
        // id.
        Map<ConversionStatus, Set<Long>> testIssueMovementResult = issues.getResults().stream()
        	.map(i -> convertIssue(currentBatch, i, newIssueTypeId, user, state))
	        .collect(Collectors.groupingBy(Pair::getLeft, 
	        	Collectors.mapping(Pair::getRight, Collectors.toSet())));

        // The ids are copied into a new HashSet, so adding the warning ids leaves the grouped
        // result used for the counts below unchanged.
        Set<Long> migratedTestIssueIds = new HashSet<>(testIssueMovementResult.getOrDefault(ConversionStatus.SUCCESS, Collections.emptySet()));
        migratedTestIssueIds.addAll(testIssueMovementResult.getOrDefault(ConversionStatus.SUCCESS_WITH_ERRORS, Collections.emptySet()));

        state.setStep(i18nHelper.getText("xray-zephyrimport.progress.convert-schedules", currentBatch));
        Map<ConversionStatus, Long> testRunConversionResult = testRunImporterService.importTestRuns(user, forkedSchedules, migratedTestIssueIds, state);
        
        state.setStep(i18nHelper.getText("xray-zephyrimport.progress.ending-current-batch", currentBatch));
        // Cleared before counting, so the next batch starts with an empty staging area.
        stagingArea.clear();

        // Test counts are set sizes; for example, 97 successes and 3 failures give {SUCCESS=97,
        // FAILED=3}. A status with no issue is absent, not zero.
        counts.addTestCounts(testIssueMovementResult.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> (long) e.getValue().size())));
        counts.addScheduleCounts(testRunConversionResult);

        return counts;
    }

    /**
     * Fetches at most BATCH_SIZE issues, starting from offset start. A SearchException is logged
     * and turned into an empty Optional.
     */
    private Optional<IssueSearchResults> searchIssues(final Query query, final ApplicationUser user, final int start, final int end, final long limit) {
        try {
            return Optional.of(issueSearcher.search(query, user, new PagerFilter(start, BATCH_SIZE)));
        } catch (SearchException e) {
            logger.error("Error searching issues (issues: {} to {} of {})", start, end, limit, e);
            return Optional.empty();
        }
    }

    /**
     * Converts one issue and completes exactly one progress task whatever the outcome. It returns
     * the status paired with the id to report.
     */
    @Nonnull
    private Pair<ConversionStatus, Long> convertIssue(final String currentBatch,
    	final @Nonnull Issue issue, 
    	@Nonnull final String newIssueTypeId, 
    	final @Nullable ApplicationUser user, 
    	@Nonnull final ProgressState state) {

        state.setStep(i18nHelper.getText("xray-zephyrimport.progress.convert-tests", issue.getKey(), currentBatch));

        long start = System.nanoTime();

        long originalIssueId = issue.getId();
        // Steps are read by the original id, before the type change.
        List originalSteps = stepService.getSteps(originalIssueId);
        Pair<ConversionStatus, Long> migratedIssue;

        Optional<Issue> updatedIssue = updateIssueType(user, issue, newIssueTypeId);
        if (updatedIssue.isPresent()) {
            // Steps are migrated only when the type update produced an issue. A failed update
            // leaves the issue's steps alone and counts it as FAILED under its original id.
            //login the current user: the steps and their attachments are saved as the user, and
            //the import runs on a thread of its own
            authenticationContext.setLoggedInUser(user);
            Map<Integer, Integer> attachmentIssueIdMap = stepService.migrateSteps(originalSteps, updatedIssue.get());

            // Attachment migration also runs while the user is still logged in.
            boolean migratedAttachments = allStepsMatch(issue, attachmentIssueIdMap);
            //logout the current user
            authenticationContext.setLoggedInUser(null);

            long migratedIssueId = updatedIssue.get().getId();

            // Any attachment failure downgrades the issue to SUCCESS_WITH_ERRORS; the type change
            // itself stands.
            migratedIssue = migratedAttachments ? Pair.of(ConversionStatus.SUCCESS, migratedIssueId) 
            		: Pair.of(ConversionStatus.SUCCESS_WITH_ERRORS, migratedIssueId);

            logger.debug("Migrated issue {} ({}) to Xray", migratedIssueId, updatedIssue.get().getKey());
        }
        else {
            logger.error("Failed to migrate issue {} ({}) to Xray", originalIssueId, issue.getKey());
            migratedIssue = Pair.of(ConversionStatus.FAILED, issue.getId());
        }
        
        // Labels are updated only for issues whose type change produced an issue.
        updatedIssue.map(Issue::getId)
        	.ifPresent(id -> issueSyncService.updateLabels(
        			user, id, state, labelService, logger));

        // Called once per test, which matches the per-test count in countTasks.
        state.completeTask();

        logger.debug("     ~^~^~^~^ #### Zephyr Test Issue {} conversion done. Elapsed Time: {} ms", issue.getKey(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return migratedIssue;
    }

    /**
     * Validates and then applies a change to the new issue type, together with a summary rebuilt
     * by SummaryBuilder. Skipping the screen check lets these fields be set even when they are not
     * on the edit screen. Field and general validation errors are logged and give an empty result.
     * The update fires ISSUE_UPDATED without bulk notification, and a null issue in its result
     * also gives empty.
     */
    @Nonnull
    private Optional<Issue> updateIssueType(final @Nullable ApplicationUser user, final @Nonnull Issue issue, @Nonnull final String newIssueTypeId) {

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
        issueInputParameters.setIssueTypeId(newIssueTypeId);
        issueInputParameters.setSummary(SummaryBuilder.build(issue.getSummary()));
        issueInputParameters.setSkipScreenCheck(true);

        IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(user, 
        		issue.getId(), issueInputParameters);

        if (updateValidationResult.getErrorCollection().hasAnyErrors()) {
            updateValidationResult.getErrorCollection().getErrors().forEach((k, v) -> logger.error(v));
            updateValidationResult.getErrorCollection().getErrorMessages().forEach(logger::error);
            return Optional.empty();
        }

        IssueService.IssueResult issueResult = issueService.update(user, updateValidationResult, EventDispatchOption.ISSUE_UPDATED, false);

        return Optional.ofNullable(issueResult.getIssue());
    }

    /**
     * Returns true when the map is null or empty; otherwise it returns the AND of every
     * migrateAttachments call. Because reduce consumes the whole stream, a failing entry does not
     * stop later entries from migrating: results true, false, true give false.
     */
    private boolean allStepsMatch(final @Nonnull Issue issue, final @Nullable Map<Integer, Integer> attachmentIssueIdMap) {
        return Optional.ofNullable(attachmentIssueIdMap)
                .map(issueIdMap -> issueIdMap.entrySet().stream().map(idCorrelation -> supportService.migrateAttachments(issue, idCorrelation.getKey(), idCorrelation.getValue())).reduce(Boolean::logicalAnd).orElse(true))
                .orElse(true);
    }

    /**
     * Per-status totals for tests and schedules. Both start at ConversionStatus.EMPTY_COUNTER, and
     * each add replaces the field with the result of ConversionStatus.reduceSumResults.
     */
    private class ImportCounts {

        private Map<ConversionStatus, Long> testCounts;

        private Map<ConversionStatus, Long> scheduleCounts;

        public ImportCounts() {
            this.testCounts = ConversionStatus.EMPTY_COUNTER;
            this.scheduleCounts = ConversionStatus.EMPTY_COUNTER;
        }

        void addTestCounts(final Map<ConversionStatus, Long> test) {
            testCounts = sumCounts(testCounts, test);
        }

        void addScheduleCounts(final Map<ConversionStatus, Long> schedule) {
            scheduleCounts = sumCounts(scheduleCounts, schedule);
        }

        /**
         * Mutates this object and returns it, which lets it act as the reduce accumulator in
         * convertProjectTests; other is only read.
         */
        ImportCounts mergeFrom(final ImportCounts other) {
            addTestCounts(other.getTestCounts());
            addScheduleCounts(other.getScheduleCounts());

            return this;
        }

        public Map<ConversionStatus, Long> getTestCounts() {
            return testCounts;
        }

        public Map<ConversionStatus, Long> getScheduleCounts() {
            return scheduleCounts;
        }

        private Map<ConversionStatus, Long> sumCounts(final Map<ConversionStatus, Long> toBeAdded,
                                           final Map<ConversionStatus, Long> addFrom) {
            return ConversionStatus.reduceSumResults(toBeAdded, addFrom);
        }
    }
}
