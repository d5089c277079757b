/*
 * Archives old Test Execution issues project by project under a cluster-wide lock, running for a
 * bounded time and resuming later from a saved cursor. runArchiving checks the lock, platform
 * support, configuration and the archiver user, then archiveProjects drives runArchiveStep, which
 * picks a project's archiving entry, archives one chunk of its issue ids in ascending order and
 * records the outcome through the repository. An issue in a chunk is archived only when none of
 * its test-run records has a null date or fails the age check, and none carries a status matching
 * a latest or latest-final result of its test run status. The run start time and the issues cache
 * are shared across steps, while the set of processed project ids keeps a run from revisiting a
 * finished or invalid project.
 */
package com.soldara.raven.service.testexecarchive.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.archiving.platform.ArchivePlatform;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.dao.ArchiveDAO;
import com.soldara.raven.dao.bean.IssueArchiveRecord;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.testrunarchive.AutomatedArchiving;
import com.soldara.raven.repository.TestRunStatusRepository;
import com.soldara.raven.requirement.cache.IssuesWithoutRecalcCache;
import com.soldara.raven.service.testexecarchive.AutomatedArchiverRepository;
import com.soldara.raven.service.testexecarchive.TestExecutionArchiver;
import com.soldara.raven.service.testexecarchive.bean.ArchiveRequest;
import com.soldara.raven.service.testexecarchive.bean.ProcessingState;
import com.soldara.raven.service.testexecarchive.bean.ArchiveProgress;
import com.soldara.raven.util.RavenOptional;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from runStartMillis, no per-run state is kept in fields: the cursor and processed-project
 * set are passed from step to step, and durable progress lives in the archiver repository.
 */
public class TestExecutionArchiverImpl implements TestExecutionArchiver {

	private static final Logger logger = LoggerFactory.getLogger(TestExecutionArchiverImpl.class);
	/**
	 * Maximum time allowed for a run.
	 */
	private static final long maxRunDuration = TimeUnit.MINUTES.toMillis(15);
	/**
	 * Minimum age for issues in milliseconds.
	 * 5000 -> 5 seconds
	 */
	private static final long minIssueAge = 5000L;

	/**
	 * 86,400,000 ms, multiplied by the configured day count in getArchivingAgeMillis.
	 */
	private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

	private final ProjectManager projectManager;
	private final AutomatedArchiverRepository archiverRepository;
	private final TestRunStatusRepository testRunStatusRepository;
	private final IssueDAO issueDao;
	private final ArchiveDAO archiveDao;
	private final IssueManager issueManager;
	private final RavenConfigurationService configurationService;
	private final IssuesWithoutRecalcCache issuesCache;
	/**
	 * One named lock from the cluster lock service, shared by every call on this instance and by
	 * any node asking for the same name, so only one archiving run proceeds at a time.
	 */
	private final ClusterLock clusterLock;
	/**
	 * Start time of the current archiveProjects call, used to measure the run duration.
	 */
	private volatile long runStartMillis;
	/**
	 * Orders candidate entries so that entries with a stored lastIssueId (resumable work) come
	 * first, then entries with no updated time, then the oldest updated time. Example: A has
	 * lastIssueId 40, and B has none but an older update time; A still sorts first, and two
	 * entries with no update time compare equal.
	 */
	Comparator<AutomatedArchiving> archivingComparator =
			(archiving1, archiving2) -> {
				if (archiving1.getLastIssueId() != null && archiving2.getLastIssueId() == null) {
					return -1;
				} else if (archiving1.getLastIssueId() == null && archiving2.getLastIssueId() != null) {
					return 1;
				} else if (archiving1.getUpdatedTime() == null && archiving2.getUpdatedTime() != null) {
					return -1;
				} else if (archiving1.getUpdatedTime() != null && archiving2.getUpdatedTime() == null) {
					return 1;
				} else if (archiving1.getUpdatedTime() == null && archiving2.getUpdatedTime() == null) {
					return 0;
				} else {
					return archiving1.getUpdatedTime().compareTo(archiving2.getUpdatedTime());
				}
			};

	public TestExecutionArchiverImpl(final AutomatedArchiverRepository archiverRepository,
									 final IssueDAO issueDao,
									 final ProjectManager projectManager,
									 final ArchiveDAO archiveDao,
									 final TestRunStatusRepository testRunStatusRepository,
									 final IssueManager issueManager,
									 final RavenConfigurationService configurationService,
									 final IssuesWithoutRecalcCache issuesCache,
									 final ClusterLockService service) {
		this.archiverRepository = archiverRepository;
		this.issueDao = issueDao;
		this.projectManager = projectManager;
		this.testRunStatusRepository = testRunStatusRepository;
		this.archiveDao = archiveDao;
		this.issueManager = issueManager;
		this.issuesCache = issuesCache;
		this.configurationService = configurationService;
		// The name is derived from the class name, so every node resolves the same lock.
		this.clusterLock = service.getLockForName(TestExecutionArchiverImpl.class.getName() + ".atomicityLock");
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceResultBean<String> runArchiving() {
        ClusterLock clusterLockLocal = clusterLock;
        try {
            // Waits up to 5 seconds; if another holder keeps the lock, the call reports success
            // without archiving.
            if (!clusterLockLocal.tryLock(5, TimeUnit.SECONDS)) {
                logger.warn("Service already running. Run will be ignored");
                return ServiceResultBean.successWithoutResult();
            }
            if (!ArchivePlatform.isIssueArchivingSupported()) {
                final String errorMsg = "Current version does not support Jira issue archiving";
                logger.warn(errorMsg);
                return ServiceResultBean.error(errorMsg, ErrorCollection.Reason.VALIDATION_FAILED);
            }
            // A disabled service is reported as success, unlike the unsupported-platform case,
            // which is a validation error.
            if (!configurationService.isEnabled()) {
                logger.warn("Service is not enabled");
                return ServiceResultBean.successWithoutResult();
            }
            Optional<ApplicationUser> user = findArchiverUser();
            if (!user.isPresent()) {
                final String errorMsg = "There isn't a user defined";
                logger.error("Service does not have a user to be registered on the archived issues");
                return ServiceResultBean.error(errorMsg, ErrorCollection.Reason.VALIDATION_FAILED);
            }
            // Sets the archiver as the logged-in user for the work that follows; the same user is
            // also passed explicitly in the request for the archive calls.
            loginAsUser(user.get());
            ArchiveRequest archiveRequest = new ArchiveRequest(getArchivingAgeMillis(), user.get(), minIssueAge, maxRunDuration);
            // An empty processed set and null progress make the first step pick a project from the
            // repository.
            archiveProjects(archiveRequest, new HashSet<>(), null);
            // Recorded whenever archiveProjects returns, including when it stopped at the time
            // limit or returned an error result, since that result is not inspected.
            configurationService.setLastRunTime(System.currentTimeMillis());
            return ServiceResultBean.successWithoutResult();
        } catch (InterruptedException e) {
            logger.error("Interrupted while archiving ", e);
            // Restores the interrupt flag that tryLock cleared when it threw, so callers up the
            // stack can still see it.
            Thread.currentThread().interrupt();
            return ServiceResultBean.error("Interrupted while archiving", ErrorCollection.Reason.SERVER_ERROR);
        } finally {
            // Runs on every return path, including the one taken when tryLock failed.
            releaseLock(clusterLockLocal);
        }
    }

	private void releaseLock(ClusterLock clusterLockLocal) {
		// Unlocks only if this thread holds the lock, so the path where tryLock failed leaves
		// another holder's lock in place.
		RavenOptional.of(clusterLockLocal)
				.filter(ClusterLock::isHeldByCurrentThread)
				.ifPresent(ClusterLock::unlock);
	}

	private void loginAsUser(ApplicationUser user){
		JiraAuthenticationContext authenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
		// If the component is unavailable, no user switch happens and archiving continues in the
		// current context.
		if(authenticationContext != null){
			authenticationContext.setLoggedInUser(user);
		}
	}

	private long getArchivingAgeMillis() {
		// Example: 30 configured days give 30 × 86,400,000 = 2,592,000,000 ms.
		return configurationService.getArchivingAgeDays() * ONE_DAY_MILLIS;
	}
	private Optional<ApplicationUser> findArchiverUser() {
        // Empty when no user key is configured or when no user exists for the key.
        return configurationService
                .getArchiverUserKey()
				.map(UserUtil::getUserByKey)
				.filter(Optional::isPresent)
				.map(Optional::get);
	}

	@Override
    public ServiceResultBean<ArchiveProgress> archiveProjects(ArchiveRequest archiveRequest, Set<Long> alreadyProcessedProjectIds, ArchiveProgress archiveProgress) {
        // Starts each run with no cached Test Execution ids; archiveIssues adds ids as it goes.
        issuesCache.clearType(RavenIssueType.TESTEXECUTION.getId());
        // Every step measures elapsed time from here, so a direct call to this public method also
        // restarts the clock.
        runStartMillis = System.currentTimeMillis();
        return runArchiveStep(archiveRequest, alreadyProcessedProjectIds, archiveProgress);
    }

    /**
     * Finds the next project archiving to process. Archives a chunk of the project's issues, and repeats with the same project until it
     * has no more issues to process.
     * Returns either when {@link TestExecutionArchiverImpl#maxRunDuration} is met, or if all projects finished processing.
     *
     */
    private ServiceResultBean<ArchiveProgress> runArchiveStep(ArchiveRequest archiveRequest,
                                                              Set<Long> alreadyProcessedProjectIds,
                                                              ArchiveProgress archiveProgress) {

        // Uses the given progress to continue a project, otherwise builds progress from the next
        // repository entry; no entry left means every project is done.
        ServiceResultBean<ArchiveProgress> archiveResult = resolveProgress(archiveProgress, alreadyProcessedProjectIds)
                .map(progress -> archiveProject(archiveRequest, progress))
                .orElseGet(() -> {
                    logger.debug("There is not entry to be resolved");
                    return ServiceResultBean.success(new ArchiveProgress(ProcessingState.ALL_PROJECTS_PROCESSED));
                });

        if (archiveResult.hasErrors()) {
            logger.error("There were errors while running automated archiving: {}", archiveResult.getErrorMessages());
            return archiveResult;
        }

        // Measured after the chunk, so the time check below sees the cost of the work just done.
        long elapsedRunTime = System.currentTimeMillis() - runStartMillis;
        ArchiveProgress result = archiveResult.getResult();

        if (result.getState() == ProcessingState.ALL_PROJECTS_PROCESSED) {
            logger.debug("Service finished processing. Took {}", elapsedRunTime);
            return ServiceResultBean.successWithoutResult();
        }

        // Progress is persisted before the time check, so a run that stops here still keeps its
        // cursor for the next run.
        ProcessingState state = handleProgress(alreadyProcessedProjectIds, result);

        // This is the only time check. Each continuation is a recursive call, so stack depth grows
        // by one per chunk or project within a run.
        if (elapsedRunTime >= archiveRequest.getMaxRunDuration()) {
            return ServiceResultBean.successWithoutResult();
        } else if (state == ProcessingState.PROJECT_IN_PROGRESS) {
            //Repeat with the same progress
            return runArchiveStep(archiveRequest, alreadyProcessedProjectIds, result);
        } else {
            //Continue to next project
            return runArchiveStep(archiveRequest, alreadyProcessedProjectIds, null);
        }
    }

    private ProcessingState handleProgress(Set<Long> alreadyProcessedProjectIds, ArchiveProgress archiveProgress) {
        switch (archiveProgress.getState()) {
            case PROJECT_IN_PROGRESS:
                // Saves the cursor so the next run resumes after lastIssueId, and the comparator
                // prefers this entry because its lastIssueId is set.
                archiverRepository.updateProgress(archiveProgress.getArchiverId(), archiveProgress.getLastIssueId());
                logger.debug("The project with id {} is still in the archiving process, currently on issue {}", archiveProgress.getProjectId(), archiveProgress.getLastIssueId());
                break;
            case PROJECT_INVALID:
                archiverRepository.markInvalid(archiveProgress.getArchiverId());
                // Adding the project id makes findNextArchiving skip it for the rest of this run.
                alreadyProcessedProjectIds.add(archiveProgress.getProjectId());
                break;
            case PROJECT_COMPLETED:
                long completionTimestamp = System.currentTimeMillis();
                // Stores the completion time on the entry, which also feeds the updated-time
                // ordering used by the comparator.
                archiverRepository.markCompleted(archiveProgress.getArchiverId(), null, completionTimestamp);
                alreadyProcessedProjectIds.add(archiveProgress.getProjectId());
                logger.debug("The project with id {} completed the archiving process", archiveProgress.getProjectId());
                break;
            default:
                logger.error("Operation not recognized");
                // Any other state still adds the project id, so the next step cannot pick the same
                // entry again and loop.
                alreadyProcessedProjectIds.add(archiveProgress.getProjectId());
        }
        return archiveProgress.getState();
    }

    /**
     * Returns the current {@link ArchiveProgress} and finds the next project to archive, if currentProgress is not present.
     *
     */
    private Optional<ArchiveProgress> resolveProgress(ArchiveProgress currentProgress, Set<Long> shouldIgnoreProjects) {
        if (currentProgress == null) {
            // A fresh entry has a null lastIssueId, so its first chunk starts at the lowest issue
            // id; a resumed entry starts after its stored id.
            return findNextArchiving(shouldIgnoreProjects).map(newArchiving ->
                    new ArchiveProgress(newArchiving.getID(), newArchiving.getProjectId(), newArchiving.getLastIssueId()));
        } else {
            return Optional.of(currentProgress);
        }
    }

	/**
	 * Archives a chunk of issues in the specified project.
	 * 
	 * @param archiveRequest Data about the archiving to process.
	 * @param progress Current progress made on the archiving.
	 */
	private ServiceResultBean<ArchiveProgress> archiveProject(ArchiveRequest archiveRequest, ArchiveProgress progress) {
		long projectId = progress.getProjectId();
		// Looked up on every chunk, so a project deleted or archived during a run is noticed at
		// its next chunk.
		Project project = projectManager.getProjectObj(projectId);

		if (project == null) {
			logger.debug("Project with id {} does not exist, it will be removed", projectId);
			// A project that no longer exists is marked removed, not completed. handleProgress has
			// no case for that state; it logs "Operation not recognized" and skips the project for this run.
			progress.markRemoved();
			return ServiceResultBean.success(progress);
		} else if (project.isArchived()) {
			logger.debug("Project with key {} is archived, so there is nothing else to archive", project.getKey());
			progress.markCompleted();
			return ServiceResultBean.success(progress);
		} else {
            return archiveChunk(archiveRequest, progress);
		}

	}

    private ServiceResultBean<ArchiveProgress> archiveChunk(ArchiveRequest archiveRequest, ArchiveProgress progress) {
        List<Long> issueIds = findIssueIdsToArchive(archiveRequest, progress);
        // Issue ids with no test-run records are absent from this map and are never archived.
        Map<Long, List<IssueArchiveRecord>> archiveRecords = archiveDao.findTestRunsByExecIssues(issueIds);
		Set<Long> validRecordIds = archiveRecords
				.entrySet()
				.stream()
                .filter(entry -> isChunkArchivable(entry.getValue(), archiveRequest))
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
        // Both branches pass the full issueIds list, so the cursor also moves past issues that
        // were not archivable.
        if (CollectionUtils.isEmpty(validRecordIds)) {
            logger.debug("The processed chunk does not have issues to be archived");
            return finishChunk(archiveRequest, issueIds, progress);
        } else {
			archiveIssues(archiveRequest, validRecordIds);
            return finishChunk(archiveRequest, issueIds, progress);
        }
    }

    /**
	 * Updates progress after a chunk is processed. Marks progress as completed, if the chunk is the last for its project.
	 * 
	 */
    private ServiceResultBean<ArchiveProgress> finishChunk(ArchiveRequest archiveRequest,
														   List<Long> processedChunk,
														   ArchiveProgress progress) {
        // Example with a chunk size of 100: 37 ids means the project is exhausted and completed;
        // 100 ids sets the cursor to the last (highest) id. Exactly 100 remaining ids take one
        // extra step that finds 0 ids and completes.
        if (processedChunk.size() < archiveRequest.getChunkSize()) {
            progress.markCompleted();
			return ServiceResultBean.success(progress);
        } else {
            progress.setLastIssueId(processedChunk.get(processedChunk.size() - 1));
            return ServiceResultBean.success(progress);
        }
    }

	/**
	 * Returns a chunk of issue ids from the specified project that might need to be archived.
	 * 
	 * @param archiveRequest Data about the request to be processed
     * @param archiveProgress Current progress made on the archiving.
     */
	private List<Long> findIssueIdsToArchive(ArchiveRequest archiveRequest, ArchiveProgress archiveProgress) {
		// A null cursor accepts every id.
		Predicate<Long> afterCurrentIssue = issueId -> isIssueAfterCursor(archiveProgress.getLastIssueId(), issueId);
		// Loads every issue id of the project on each chunk; sorting ascending before the limit
		// makes the last element the highest id, which the cursor relies on.
		return issueDao.findIssueIds(archiveProgress.getProjectId()).stream()
		 				.filter(Objects::nonNull) //Skip null ids returned by the dao
		 				.filter(afterCurrentIssue)
		 				.sorted()
		 				.limit(archiveRequest.getChunkSize())
		 				.collect(Collectors.toList());
	}

    private boolean isIssueAfterCursor(Long cursorIssueId, long issueId) {
        return cursorIssueId == null || (issueId > cursorIssueId);
    }

	/**
	 * Checks if all records are older than the required age, and do not have any status that defines them as not to be archived.
	 * 
	 * @param archiveRecords List of {@link IssueArchiveRecord} objects pertaining to the specified issueId
	 */
    private boolean isChunkArchivable(List<IssueArchiveRecord> archiveRecords,
									  ArchiveRequest archiveRequest) {
		// A record with a null date counts as too young, so the whole issue is left unarchived.
		boolean withinMinAge = archiveRecords
				.stream()
				.map(IssueArchiveRecord::getDate)
				.anyMatch(archiveDate -> archiveDate == null ||
						isWithinAge(archiveDate.getTime(),
								archiveRequest.getAgeMillis(),
								archiveRequest.getMinIssueAge()));
		if (withinMinAge) {
			return false;
		}
		// Otherwise the issue is archivable only if no record has a final status according to
		// hasFinalStatus.
		return !archiveRecords
				.stream()
				.anyMatch(this::hasFinalStatus);
	}

	private boolean hasFinalStatus(IssueArchiveRecord record) {
        // With no stored test run status for the record's issue, the result is false.
        Optional<TestStatusCustomFieldValue> testRunStatus = testRunStatusRepository.findByIssueId(record.getIssueId());
        return testRunStatus.filter(status -> {
			int statusID = record.getStatusId();
			return Arrays.stream(status.getStatuses())
				  .map(StatusResultBundle::getStatusResults)
				  .flatMap(Collection::stream)
				  .anyMatch(result -> result.getLatestId() == statusID || result.getLatestFinalId() == statusID);
		}).isPresent();
	}

	/**
	 * Tells if the difference between a date and a defined moment is under a defined value.
	 * 
	 * @param age Date to check with
	 * @param now Defined Timestamp with current value
	 * @param minAgeMillis Difference to check with now in milliseconds
	 */
    private boolean isWithinAge(final long age, final long now, final long minAgeMillis) {
		// Example: now 10,000, age 6,000 gives a difference of 4,000, which is under a threshold
		// of 5,000, so the result is true.
		long difference = now - age;
        return difference < minAgeMillis;
	}

	/**
	 * Archives specified Test Execution Issues.
	 * 
	 * @param archiveRequest Data about the archiving to process.
	 * @param issueIds Issue Ids that might need to be archived
	 */
    private void archiveIssues(ArchiveRequest archiveRequest, Set<Long> issueIds) {
		logger.debug("There will be automatically archived {} Test Executions", issueIds.size());
        // Ids with no issue object are dropped before anything else touches them.
        List<Issue> issues = issueIds.stream()
								.map(issueManager::getIssueObject)
								.filter(Objects::nonNull)
								.collect(Collectors.toList());
		Set<Long> validIds = issues.stream().map(Issue::getId).collect(Collectors.toSet());
		// Ids enter the cache before archiving starts; archiveIssue removes an id again if its
		// archive call throws.
		issuesCache.addIssues(RavenIssueType.TESTEXECUTION.getId(), validIds);
        // Each issue is archived separately, so one failure does not stop the rest of the chunk.
        issues.forEach(issue -> archiveIssue(archiveRequest, issue));
	}

	/**
	 * Archives a single Issue.
	 * 
	 * @param archiveRequest Data about the archiving to process.
	 * @param issue Issues that needs to be archived
	 */
    private void archiveIssue(ArchiveRequest archiveRequest, Issue issue) {
		try {
            issueManager.archiveIssue(archiveRequest.getUser(), issue, EventDispatchOption.ISSUE_ARCHIVED, false);
		} catch (Exception e) {
			logger.error("It was not possible to archive issue with key {} ", issue.getKey(), e);
			issuesCache.clearIssues(RavenIssueType.TESTEXECUTION.getId(), Collections.singleton(issue.getId()));
		}
	}

	/**
	 * Finds the next projects to be archived, in this order of preference : has a lastProcessedIssueId -> older update time.
	 */
    private Optional<AutomatedArchiving> findNextArchiving(Set<Long> shouldIgnoreProjects) {
        // Despite its name, isInvalidArchiving keeps only entries whose project id is not in
        // shouldIgnoreProjects.
        Predicate<AutomatedArchiving> isInvalidArchiving = archiving -> !shouldIgnoreProjects.contains(archiving.getProjectId());

		// Reloads all entries each time a new project is needed and takes the first by
		// archivingComparator; empty once every project has been processed in this run.
		return archiverRepository
						.findAll()
						.stream()
                        .filter(isInvalidArchiving)
						.min(archivingComparator);
	}
}
