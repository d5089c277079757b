/*
 * Checks and repairs the test leaves of a project or test-plan repository. Checking first finds
 * leaves whose test id is missing from the repository's valid test ids, and then looks for
 * duplicated test ids. Fixing takes a cluster lock per repository key, deletes the violating
 * leaves, then deletes every duplicate except one. Bulk fixes run this for each stored test plan
 * or project, and a separate pair of methods delegates archived and restored leaf consistency to
 * the archiver.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.beans.testrepository.IntegrityInfo;
import com.soldara.raven.dao.TestRepositoryDAO;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.rest.api.repository.RepositoryKey;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderTypeHelper;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.TestRepositoryIntegrityService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.RavenOptional;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRepositoryIntegrityServiceImpl implements TestRepositoryIntegrityService {
    private static final Logger logger = LoggerFactory.getLogger(TestRepositoryIntegrityServiceImpl.class);
    private final FolderTypeHelper folderTypeHelper;
    private final TestRepositoryDAO testRepositoryDAO;
    private final ClusterLockService clusterLockService;
    private final FolderRepository folderRepository;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenEntityArchiver archiver;

    public TestRepositoryIntegrityServiceImpl(
            FolderTypeHelper folderTypeHelper,
            TestRepositoryDAO testRepositoryDAO,
            ClusterLockService clusterLockService, FolderRepository folderRepository,
            IssueManager issueManager, ProjectManager projectManager,
            RavenIssueTypeService issueTypeService, RavenEntityArchiver archiver) {
        this.folderTypeHelper = folderTypeHelper;
        this.testRepositoryDAO = testRepositoryDAO;
        this.clusterLockService = clusterLockService;
        this.folderRepository = folderRepository;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.archiver = archiver;
    }


    /**
     * The duplicate check is given to ifValid as a supplier, so it depends on the result of the
     * missing-test check; a failure to load test ids passes straight through.
     */
    @Override
    public OperationResult<IntegrityInfo> checkIntegrity(RepositoryKey key) {
        return computeIntegrity(key).map(info -> info.ifValid(() -> getIntegrityInfo(key)));
    }

    private IntegrityInfo getIntegrityInfo(RepositoryKey key) {
        return getDuplicateIntegrityInfo(key.getId(), key.getType().getFolderKind());

    }

    private IntegrityInfo getDuplicateIntegrityInfo(long entityId, Folder.FolderKind kind) {
        return toIntegrityInfo(testRepositoryDAO.findDuplicatedTestIds(entityId, kind));
    }

    /**
     * For example, three duplicated ids give an IntegrityInfo with count 3 and one message; an
     * empty or null set gives the valid result.
     */
    private IntegrityInfo toIntegrityInfo(Set<Long> set) {
        return CollectionUtils.isNotEmpty(set) ?
                new IntegrityInfo(true, set.size(), Collections.singletonList("There are repeated tests")) :
                IntegrityInfo.valid();
    }

    /**
     * The folder type decides, through the helper, whether the valid ids are a project's tests or
     * a test plan's tests.
     */
    private OperationResult<IntegrityInfo> computeIntegrity(RepositoryKey key) {

        return key.getType().getTestIds(folderTypeHelper, key.getId())
                .map(set -> buildViolationInfo(key, set));
    }

    /**
     * The count is the number of distinct test ids, not the number of leaves.
     */
    private IntegrityInfo buildViolationInfo(RepositoryKey key, Set<Long> set) {
        Set<Long> violators = findViolators(key, set);
        if (CollectionUtils.isEmpty(violators)) {
            return IntegrityInfo.valid();
        } else {
            String ids = violators.stream().map(String::valueOf).collect(Collectors.joining(","));
            logger.error("Repository integrity compromised for {}. Violator Ids: {}", key.getId(), ids);

            String message = "There are " + violators.size() +
                    " leaves with reference to Test Issues that are no longer present in this repository";
            return new IntegrityInfo(true, violators.size(), Collections.singletonList(message));
        }

    }

    // Test ids referenced by leaves of the repository that are not among the given valid ids
    private Set<Long> findViolators(RepositoryKey key, Set<Long> set) {
        // For example, leaf test ids {1, 2, 5} checked against valid ids {1, 2} give {5}.
        return testRepositoryDAO.findLeafTestIds(key).stream()
                .filter(l -> !set.contains(l))
                .collect(Collectors.toSet());
    }


    @Override
    public OperationResult<String> fixIntegrity(RepositoryKey key) {
        // The lock name is built from the key, so fixes on different repositories do not block
        // each other.
        ClusterLock lockForName = clusterLockService.getLockForName(getLockKey(key));
        try {
            logger.debug("Starting repository integrity fixer for entity {} at {}", key.getId(), RavenDateFormatter.getInstance().formatDateTimePicker(new Date()));
            // Waits at most one second; when another node or thread holds the lock, nothing is
            // changed.
            if (!lockForName.tryLock(1L, TimeUnit.SECONDS)) {
                logger.error("Unable to initialize integrity fixer");
                return OperationResult.fail("Unable to initialize");
            }
            return fixIntegrityIssues(key);
        } catch (InterruptedException e) {
            logger.error("Error fixing integrity", e);
            // Restores the interrupt flag that tryLock cleared so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return OperationResult.fail("Interrupted while fixing integrity ", e);
        } catch (Exception e) {
            return OperationResult.fail("Internal Exception while fixing integrity", e);
        } finally {
            // Also runs after a failed tryLock; unlock only releases a lock that this thread
            // holds.
            unlock(lockForName);
            logger.debug("Integrity fixer for entity {} {} finished at {} ", key.getId(), key.getType().name(), RavenDateFormatter.getInstance().formatDateTimePicker(new Date()));
        }
    }

    private OperationResult<String> fixIntegrityIssues(RepositoryKey key) {
        // Violating leaves are removed first, and duplicates are handled only if that step
        // succeeds.
        return fixViolatingLeaves(key).flatMap(s -> fixDuplicateTests(key));
    }

    private OperationResult<String> fixViolatingLeaves(RepositoryKey key) {
        return key.getType().getTestIds(folderTypeHelper, key.getId())
                .flatMap(set -> removeViolatingLeaves(key, set));
    }

    private OperationResult<String> removeViolatingLeaves(RepositoryKey key, Set<Long> set) {
        Set<Long> violators = findViolators(key, set);
        if (CollectionUtils.isEmpty(violators)) {
            return OperationResult.success("");
        } else {
            // Both branches end in the same empty success; a delete that throws is turned into a
            // failure by fixIntegrity.
            violators.forEach(violatorId -> removeLeaves(violatorId, key));
        }

        return OperationResult.success("");
    }

    /**
     * The parameter receives a violating test id. The leaves found for it are narrowed to this
     * entity and folder kind, so leaves of other repositories that use the same test are kept.
     */
    private void removeLeaves(long folderId, RepositoryKey key) {
        Folder.FolderKind kind = key.getType().getFolderKind();

        this.folderRepository.findLeavesByTestId(folderId)
                .stream()
                .filter(leaf -> leaf.getEntityId() == key.getId())
                .filter(leaf -> leaf.getLeafType() == kind)
                .forEach(folderRepository::delete);
    }

    private OperationResult<String> fixDuplicateTests(RepositoryKey key) {
        Folder.FolderKind kind = key.getType().getFolderKind();

        return fixDuplicatesOfKind(key.getId(), kind);
    }

    /**
     * Each id returned by findDuplicatedTestIds is passed on as folderId.
     */
    private OperationResult<String> fixDuplicatesOfKind(long entityId, Folder.FolderKind kind) {
        testRepositoryDAO.findDuplicatedTestIds(entityId, kind)
                .forEach(folderId -> removeDuplicateLeaves(folderId, entityId, kind));
        return OperationResult.success("Finished fixing test uniqueness");
    }

    // Keeps the leaf with the lowest id and deletes the others
    private void removeDuplicateLeaves(long folderId, long entityId, Folder.FolderKind kind) {
        // For example, leaves with IDs 7, 3 and 9 sort to 3, 7, 9, and skipping one deletes 7 and
        // 9.
        this.folderRepository.findLeaves(folderId, entityId, kind)
                .stream()
                .sorted(Comparator.comparingInt(Leaf::getID))
                .skip(1L)
                .forEach(folderRepository::delete);
    }

    private String getLockKey(RepositoryKey key) {
        // For example, id 42 of type TEST_PLAN gives the class name followed by 42TEST_PLAN, with
        // no separator.
        return TestRepositoryIntegrityServiceImpl.class.getName() + key.getId() + key.getType().name();
    }

    @Override
    public OperationResult<String> fixAllTestPlans() {
        // Ids that no longer resolve to a test-plan issue are skipped, and duplicates collapse in
        // the set.
        return fixEach(testRepositoryDAO.findTestPlanIds().stream()
                .filter(this::isTestPlan)
                .map(testPlanId -> new RepositoryKey(testPlanId, FolderType.TEST_PLAN))
                .collect(Collectors.toSet()));
    }

    private boolean isTestPlan(long issueId) {
        return issueTypeService.isTestPlan(issueManager.getIssueObject(issueId));
    }

    @Override
    public OperationResult<String> fixAllTests() {
        return fixEach(testRepositoryDAO.findProjectIds().stream()
                .filter(this::projectExists)
                .map(projectId -> new RepositoryKey(projectId, FolderType.TEST))
                .collect(Collectors.toSet()));
    }

    /**
     * Stored project ids whose project no longer exists are skipped.
     */
    private boolean projectExists(long projectId) {
        return projectManager.getProjectObj(projectId) != null;
    }

    /**
     * Stops at the first failed key and returns its result; repositories fixed before it stay
     * fixed, and the order follows set iteration.
     */
    private OperationResult<String> fixEach(Set<RepositoryKey> set) {
        for (RepositoryKey key : set) {
            OperationResult result = fixIntegrity(key);
            if (!result.isSuccessful()) {
                return result;
            }
        }
        return OperationResult.success("success");
    }

    @Override
    public boolean isLocked(RepositoryKey key){
        return isLockedByOther(key);
    }

    // The lock counts as taken when it cannot be acquired right away; a lock acquired here is released again
    private boolean isLockedByOther(RepositoryKey key) {
        ClusterLock lockForName = clusterLockService.getLockForName(getLockKey(key));
        boolean isLocked;
        try {
            // Only a 5 ms wait, so the check returns quickly; it reports locked when the attempt
            // fails.
            isLocked = !lockForName.tryLock(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("Error acquiring lock for {} {}", key.getId(),key.getType().name());
            Thread.currentThread().interrupt();
            // An interrupted check reports the repository as not locked.
            return false;
        }finally {
            unlock(lockForName);
        }
        return isLocked;
    }

    private void unlock(ClusterLock lock) {
        // Checking isHeldByCurrentThread keeps unlock from being called on a lock this thread
        // never acquired.
        RavenOptional.of(lock).filter(ClusterLock::isHeldByCurrentThread).ifPresent(Lock::unlock);
    }

    @Override
    public boolean hasInvalidLeaves() {
        logger.debug("     ~^~^~^~^ #### Finding invalid archived/unarchived Test Repository Leaves...");
        final long start = System.nanoTime();
        // Uses short-circuit or: when archived leaves are already inconsistent, the restored-leaf
        // query is skipped.
        final boolean hasInvalidLeaves = !archiver.findInconsistentArchivedLeafIds().isEmpty() || !archiver.findInconsistentRestoredLeafIds().isEmpty();
        logger.debug("     ~^~^~^~^ #### Finished finding archived/unarchived test runs. Elapsed Time: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        return hasInvalidLeaves;
    }

    @Override
    public void fixInvalidLeaves() {
        logger.debug("     ~^~^~^~^ #### Finding invalid archived/unarchived Test Repository Leaves...");
        final long start = System.nanoTime();
        // Restoring runs before archiving, and the elapsed time is logged in milliseconds.
        archiver.restoreInconsistentLeaves();
        archiver.archiveInconsistentLeaves();
        logger.debug("     ~^~^~^~^ #### Fixed archived/unarchived test runs. Elapsed Time: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }
}
