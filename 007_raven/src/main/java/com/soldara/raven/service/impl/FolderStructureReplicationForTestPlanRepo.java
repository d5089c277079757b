package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a folder of a test repository, with its sub-folders, into the test repository of Test
 * Plans. A folder of the same name at the same place in the plan is reused, so replicating twice
 * merges instead of doubling the folders. Only the given tests of the copied folders are placed in
 * the plan's folders, each once per plan; without tests only the folder structure is copied.
 */
public class FolderStructureReplicationForTestPlanRepo {

    private static final Logger LOG = LoggerFactory.getLogger(FolderStructureReplicationForTestPlanRepo.class);

    private final FolderRepository folderRepository;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final ArchivableEntityFilter archivableEntityFilter;

    public FolderStructureReplicationForTestPlanRepo(FolderRepository folderRepository, IssueManager issueManager,
                                                     RavenIssueTypeService issueTypeService,
                                                     ArchivableEntityFilter archivableEntityFilter) {
        this.folderRepository = folderRepository;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    /**
     * Copies the source folder and its sub-folders to the top level of each Test Plan.
     *
     * @param testPlanKeys keys of the Test Plans; keys of other, missing or archived issues are skipped
     * @param testKeys     keys of the tests to place in the copied folders, where the source has them
     * @param sourceFolder the folder to copy
     */
    public void replicate(List<String> testPlanKeys, List<String> testKeys, FolderBean sourceFolder) {
        Optional<Folder> source = folderRepository.findFolder((long) sourceFolder.getId());
        if (!source.isPresent()) {
            LOG.warn("Folder {} to replicate was not found", sourceFolder.getId());
            return;
        }
        // Only non-archived Test issues are placed. When no keys are given, the set is empty and
        // only folders are copied.
        Set<Long> testIds = toNonArchivedIssues(testKeys).stream()
                .filter(issueTypeService::isTest)
                .map(Issue::getId)
                .collect(Collectors.toSet());

        toNonArchivedIssues(testPlanKeys).stream()
                .filter(issueTypeService::isTestPlan)
                .forEach(testPlan -> replicateFolder(source.get(), null, testPlan.getId(), testIds));
    }

    private List<Issue> toNonArchivedIssues(Collection<String> issueKeys) {
        // Null key lists, null keys, unknown keys and archived issues are all dropped here.
        return Optional.ofNullable(issueKeys).orElseGet(Collections::emptyList).stream()
                .filter(Objects::nonNull)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(archivableEntityFilter::isNotArchived)
                .collect(Collectors.toList());
    }

    /**
     * Copies the folder under the parent folder of the plan (its top level when null), then its
     * tests and its sub-folders in their rank order.
     */
    private void replicateFolder(Folder source, Folder targetParent, long testPlanId, Set<Long> testIds) {
        // A null parent id looks the name up among the plan's top-level folders.
        Long parentId = targetParent == null ? null : (long) targetParent.getID();
        // Only a plan folder is reused. A folder of another kind with the same name and place gets
        // a new plan folder beside it.
        Optional<Folder> target = folderRepository.findFolderByName(source.getName(), parentId, testPlanId)
                .filter(folder -> folder.getFolderType() == Folder.FolderKind.TESTPLAN);
        if (!target.isPresent()) {
            target = createFolder(source.getName(), targetParent, testPlanId);
        }
        // If the folder cannot be created, this folder and its whole subtree are skipped for this
        // plan. Other plans and sibling folders are still replicated.
        if (!target.isPresent()) {
            LOG.error("Could not create folder {} in Test Plan {}", source.getName(), testPlanId);
            return;
        }
        Folder targetFolder = target.get();
        FolderBean targetBean = new FolderBean(targetFolder);

        // A test already placed anywhere in the plan's repository is skipped. A test found in
        // several source folders goes only into the first one visited, so each test is placed once
        // per plan.
        folderRepository.findLeafsByFolder(source.getID()).stream()
                .map(Leaf::getTestId)
                .filter(testIds::contains)
                .filter(testId -> folderRepository.findLeaves(testId, testPlanId, Folder.FolderKind.TESTPLAN).isEmpty())
                .forEach(testId -> folderRepository.createLeaf(new LeafBean(testId, targetBean, Folder.FolderKind.TESTPLAN, false)));

        // Depth first: a parent folder always exists in the plan before its children are looked up
        // or created.
        folderRepository.findChildFolders(source.getID())
                .forEach(child -> replicateFolder(child, targetFolder, testPlanId, testIds));
    }

    /**
     * The new folder goes after the folders already under its parent.
     */
    private Optional<Folder> createFolder(String name, Folder parent, long testPlanId) {
        List<Folder> siblings = parent == null ? folderRepository.findRootFolders(testPlanId)
                : folderRepository.findChildFolders(parent.getID());
        // Project folders share the entity id column, so only the plan's own folders count.
        long rank = siblings.stream().filter(folder -> folder.getFolderType() == Folder.FolderKind.TESTPLAN).map(Folder::getRank).filter(Objects::nonNull).mapToLong(Long::longValue).max().orElse(0L) + 1;
        FolderBean parentBean = parent == null ? null : new FolderBean(parent);
        return folderRepository.createFolder(new FolderBean(rank, name, parentBean, Folder.FolderKind.TESTPLAN,
                testPlanId, UserUtil.getLoggedInUser()));
    }
}
