package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.exception.FlatViewLimitException;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Folder.FolderKind;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderTypeHelper;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.TestRepositoryIntegrityService;
import com.soldara.raven.rest.api.repository.RepositoryKey;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.FolderContentBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TestRepositoryUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the folders and leaves (test placements) of two kinds of repository. A project's
 * repository is FolderKind.TEST, keyed by the project id. A test plan's is FolderKind.TESTPLAN,
 * keyed by the test plan's issue id. A folder without a parent is at the root, and a test without
 * a leaf in a folder counts as at the root.
 */
public class TestRepositoryManagerImpl implements TestRepositoryManager {

    private static final Logger logger = LoggerFactory.getLogger(TestRepositoryManagerImpl.class);

    private static final String PATH_SEPARATOR = "/";
    /**
     * The two states getIntegrityFixerState returns.
     */
    private static final String FIXER_RUNNING = "RUNNING";
    private static final String FIXER_IDLE = "IDLE";

    private final FolderRepository folderRepository;
    private final FolderTypeHelper folderTypeHelper;
    private final TestRepositoryIntegrityService integrityService;
    private final IssueManager issueManager;
    private final SearchService searchService;
    private final IssueSearcher issueSearcher;
    private final RavenConfigurationService configurationService;
    private final TestStatusCalculator testStatusCalculator;
    private final StatusBundleContextResolver statusBundleContextResolver;
    private final RavenIssueTypeService issueTypeService;

    public TestRepositoryManagerImpl(FolderRepository folderRepository, FolderTypeHelper folderTypeHelper,
                                     TestRepositoryIntegrityService integrityService, IssueManager issueManager,
                                     SearchService searchService, IssueSearcher issueSearcher,
                                     RavenConfigurationService configurationService, TestStatusCalculator testStatusCalculator,
                                     StatusBundleContextResolver statusBundleContextResolver, RavenIssueTypeService issueTypeService) {
        this.folderRepository = folderRepository;
        this.folderTypeHelper = folderTypeHelper;
        this.integrityService = integrityService;
        this.issueManager = issueManager;
        this.searchService = searchService;
        this.issueSearcher = issueSearcher;
        this.configurationService = configurationService;
        this.testStatusCalculator = testStatusCalculator;
        this.statusBundleContextResolver = statusBundleContextResolver;
        this.issueTypeService = issueTypeService;
    }

    // ---------------------------------------------------------------- folders: lookup

    @Override
    public Optional<FolderBean> findFolder(long folderId) {
        return folderRepository.findFolder(folderId).map(FolderBean::new);
    }

    @Override
    public Optional<FolderBean> findFolder(String folderPath, long entityId) {
        return findFolderEntityByPath(folderPath, entityId).map(FolderBean::new);
    }

    @Override
    public Optional<FolderBean> findFolderById(long folderId) {
        return findFolder(folderId);
    }

    @Override
    public Optional<FolderBean> findEntityFolder(String entityKey, long folderId) {
        // A folder of another repository is not returned, even when the id exists.
        return findRepository(entityKey).flatMap(key -> folderRepository.findFolder(folderId)
                .filter(folder -> Objects.equals(folder.getEntityId(), key.getId()))
                .map(this::countedBean));
    }

    @Override
    public Optional<FolderBean> findFolderByName(String name, Long parentId, Long projectId) {
        if (name == null || projectId == null) {
            return Optional.empty();
        }
        // The name is normalized the same way as on creation, so a lookup with a slash matches the
        // stored name.
        return folderRepository.findFolderByName(normalizeFolderName(name), toParentId(parentId), projectId)
                .map(FolderBean::new);
    }

    @Override
    public Optional<FolderBean> findFolderByPath(String folderPath, Long projectId) {
        return projectId == null ? Optional.empty() : findFolder(folderPath, projectId.longValue());
    }

    @Override
    public List<FolderBean> getFolders(String entityKey) {
        return findRepository(entityKey).map(key -> folderRepository.findFolders(key.getId()).stream()
                .map(this::countedBean)
                .collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<Folder> getChildFolders(long parentId, long entityId) {
        Long parent = toParentId(parentId);
        // Parent ids of 0 or below read the root folders. The entity filter also drops children of
        // a parent id that belongs to another repository.
        List<Folder> children = parent == null
                ? folderRepository.findRootFolders(entityId)
                : folderRepository.findChildFolders(parent.longValue());
        return children.stream()
                .filter(folder -> Objects.equals(folder.getEntityId(), entityId))
                .collect(Collectors.toList());
    }

    @Override
    public List<Folder> getEntityChildFolders(long parentId, String entityKey) {
        return findRepository(entityKey)
                .map(key -> getChildFolders(parentId, key.getId()))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public String getFolderPath(long folderId) {
        List<String> names = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        Folder folder = folderRepository.findFolder(folderId).orElse(null);
        // the visited set guards against a corrupted tree whose parents loop
        while (folder != null && visited.add(folder.getID())) {
            // Names are prepended while walking up, so root "A" with child "B" gives "A/B".
            names.add(0, folder.getName());
            folder = folder.getParent();
        }
        return String.join(PATH_SEPARATOR, names);
    }

    @Override
    public String normalizeFolderName(String name) {
        // The separator cannot appear in a folder name: " Smoke/UI " becomes "SmokeUI".
        return name == null ? null : name.replace(PATH_SEPARATOR, "").trim();
    }

    // ---------------------------------------------------------------- folders: changes

    @Override
    public Optional<FolderBean> createFolder(Long id, String name, Long parentId, String entityKey) throws FolderOperationException {
        RepositoryKey key = findRepository(entityKey)
                .orElseThrow(() -> new FolderOperationException("Invalid repository entity: " + entityKey));
        // The folder kind follows the repository type, and the logged-in user is recorded.
        return createFolder(id, name, parentId, key.getId(), key.getType().getFolderKind(), UserUtil.getLoggedInUser());
    }

    @Override
    public Optional<FolderBean> createFolder(Long id, String name, Long parentId, Long projectId, FolderKind kind, ApplicationUser user)
            throws FolderOperationException {
        String folderName = normalizeFolderName(name);
        // A name of only slashes or spaces is empty after normalizing and is rejected.
        if (StringUtils.isBlank(folderName)) {
            throw new FolderOperationException("The folder name must not be empty");
        }
        if (projectId == null) {
            throw new FolderOperationException("The folder needs a repository entity");
        }
        Long parent = toParentId(parentId);
        Optional<Folder> parentFolder = Optional.empty();
        if (parent != null) {
            // The parent must exist and belong to the same entity, otherwise the creation fails.
            parentFolder = Optional.of(folderRepository.findFolder(parent)
                    .filter(folder -> Objects.equals(folder.getEntityId(), projectId))
                    .orElseThrow(() -> new FolderOperationException("The parent folder " + parent + " does not exist")));
        }
        // Sibling folders must have distinct names.
        if (folderRepository.findFolderByName(folderName, parent, projectId).isPresent()) {
            throw new FolderOperationException("A folder named '" + folderName + "' already exists there");
        }
        // The new folder goes after its siblings.
        long rank = nextFolderRank(parent, projectId.longValue());
        FolderBean bean = new FolderBean(rank, folderName, parentFolder.map(FolderBean::new).orElse(null), kind, projectId, user);
        // The id argument only reaches this log line; it is not part of the bean.
        logger.debug("Creating folder '{}' (requested id {}) under {} in entity {}", folderName, id, parent, projectId);
        return folderRepository.createFolder(bean).map(FolderBean::new);
    }

    @Override
    public Optional<FolderBean> createFolderPath(String projectKey, String folderPath) {
        Optional<Long> projectId = folderTypeHelper.getProjectId(projectKey);
        List<String> names = TestRepositoryUtil.splitPath(folderPath).stream()
                .map(this::normalizeFolderName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (!projectId.isPresent() || names.isEmpty()) {
            return Optional.empty();
        }
        ApplicationUser user = UserUtil.getLoggedInUser();
        Optional<FolderBean> current = Optional.empty();
        try {
            for (String name : names) {
                Long parentId = current.map(folder -> (long) folder.getId()).orElse(null);
                Optional<FolderBean> existing = findFolderByName(name, parentId, projectId.get());
                current = existing.isPresent()
                        ? existing
                        : createFolder(null, name, parentId, projectId.get(), FolderKind.TEST, user);
                if (!current.isPresent()) {
                    return Optional.empty();
                }
            }
        } catch (FolderOperationException e) {
            logger.error("Unable to create the folder path {} in project {}", folderPath, projectKey, e);
            return Optional.empty();
        }
        return current;
    }

    @Override
    public OperationResult<FolderBean> renameFolder(FolderBean folderBean) throws FolderOperationException {
        // A folder that does not exist throws, while a blank name only fails the result.
        Folder folder = getExistingFolder(folderBean.getId());
        String name = normalizeFolderName(folderBean.getName());
        if (StringUtils.isBlank(name)) {
            return OperationResult.fail("The folder name must not be empty");
        }
        Long parentId = folder.getParent() == null ? null : Long.valueOf(folder.getParent().getID());
        Optional<Folder> sameName = folderRepository.findFolderByName(name, parentId, folder.getEntityId());
        // A match on the folder itself is allowed, so renaming to the same name succeeds.
        if (sameName.isPresent() && sameName.get().getID() != folder.getID()) {
            return OperationResult.fail("A folder named '" + name + "' already exists there");
        }
        folder.setName(name);
        folderRepository.saveFolder(folder);
        return OperationResult.success(new FolderBean(folder));
    }

    @Override
    public void moveFolder(Long folderId, Long parentId) throws FolderOperationException {
        if (folderId == null) {
            throw new FolderOperationException("No folder to move");
        }
        Folder folder = getExistingFolder(folderId.longValue());
        Long parent = toParentId(parentId);
        Folder newParent = null;
        if (parent != null) {
            newParent = getExistingFolder(parent.longValue());
            if (!Objects.equals(newParent.getEntityId(), folder.getEntityId())) {
                throw new FolderOperationException("The folders belong to different repositories");
            }
            // The descendant ids include the folder itself, so moving a folder into itself is
            // caught here too.
            if (getDescendantIds(folder).contains(newParent.getID())) {
                throw new FolderOperationException("A folder cannot be moved into itself or its sub-folders");
            }
        }
        Integer currentParentId = folder.getParent() == null ? null : folder.getParent().getID();
        // Staying under the same parent changes nothing. This comes before the name check, where
        // the folder would otherwise find itself and be rejected.
        if (Objects.equals(currentParentId, newParent == null ? null : newParent.getID())) {
            return;
        }
        Optional<Folder> sameName = folderRepository.findFolderByName(folder.getName(), parent, folder.getEntityId());
        if (sameName.isPresent()) {
            throw new FolderOperationException("A folder named '" + folder.getName() + "' already exists there");
        }
        // The moved folder goes last among its new siblings.
        folder.setRank(nextFolderRank(parent, folder.getEntityId()));
        folder.setParent(newParent);
        folderRepository.saveFolder(folder);
    }

    @Override
    public boolean rankFolder(long newParentId, long prevSiblingId, long movingFolderId, Long entityId) throws FolderOperationException {
        Folder moving = getExistingFolder(movingFolderId);
        // Without an entity id, the moving folder's own entity is used.
        long entity = entityId == null ? moving.getEntityId() : entityId.longValue();
        Long parent = toParentId(newParentId);
        Integer movingParent = moving.getParent() == null ? null : moving.getParent().getID();
        if (!Objects.equals(movingParent, parent == null ? null : parent.intValue())) {
            return false;
        }
        List<Folder> siblings = new ArrayList<>(getChildFolders(newParentId, entity));
        // The moving folder is taken out before the previous sibling's index is looked up, so the
        // index is not shifted by it.
        siblings.removeIf(folder -> folder.getID() == moving.getID());
        int position = 0;
        if (toParentId(prevSiblingId) != null) {
            int index = indexOf(siblings, prevSiblingId);
            if (index < 0) {
                return false;
            }
            position = index + 1;
        }
        siblings.add(position, moving);
        // All siblings are renumbered from 1 and saved. A(1), B(2), C(3) with C moved after A
        // gives A=1, C=2, B=3.
        long rank = 1;
        for (Folder folder : siblings) {
            folder.setRank(rank++);
            folderRepository.saveFolder(folder);
        }
        return true;
    }

    @Override
    public void deleteFolder(Long folderId) throws FolderOperationException {
        if (folderId == null) {
            throw new FolderOperationException("No folder to delete");
        }
        // The folder, all its sub-folders and their leaves are deleted.
        deleteFolderTree(getExistingFolder(folderId.longValue()));
    }

    // ---------------------------------------------------------------- tests in folders

    @Override
    public OperationResult<String> addTestsToFolder(List<Long> issueIds, long folderId, boolean moveFromOtherFolders) {
        Optional<Folder> folder = folderRepository.findFolder(folderId);
        if (!folder.isPresent()) {
            return OperationResult.fail("The folder " + folderId + " does not exist");
        }
        FolderKind kind = folder.get().getFolderType();
        long entityId = folder.get().getEntityId();
        Predicate<Long> belongs = belongsTo(folder.get());
        int placed = 0;
        List<String> skipped = new ArrayList<>();
        for (Long issueId : issueIds) {
            if (issueId == null || !belongs.test(issueId)) {
                skipped.add(String.valueOf(issueId));
                continue;
            }
            List<Leaf> leaves = folderRepository.findLeaves(issueId, entityId, kind);
            if (leaves.stream().anyMatch(leaf -> isInFolder(leaf, folder.get()))) {
                placed++;
                continue;
            }
            if (!leaves.isEmpty() && !moveFromOtherFolders) {
                skipped.add(String.valueOf(issueId));
                continue;
            }
            // The old leaves are deleted before the new one is created, so the test ends up in one
            // folder of this repository.
            leaves.forEach(folderRepository::delete);
            folderRepository.createLeaf(new LeafBean(issueId, new FolderBean(folder.get()), kind, false));
            placed++;
        }
        if (placed == 0 && !skipped.isEmpty()) {
            return OperationResult.fail("No test was placed in the folder; not placed: " + String.join(", ", skipped));
        }
        return OperationResult.success(skipped.isEmpty()
                ? placed + " test(s) placed in the folder"
                : placed + " test(s) placed in the folder; not placed: " + String.join(", ", skipped));
    }

    @Override
    public OperationResult<String> addTestsToFolder(List<Long> issueIds, long folderId) {
        return addTestsToFolder(issueIds, folderId, true);
    }

    @Override
    public OperationResult<String> addTestsToEntity(long entityId, List<Long> issueIds) {
        // Moving to the root means deleting the test's leaves. The count is of tests that had a
        // leaf, not of leaves.
        Optional<FolderType> type = folderTypeHelper.getFolderTypeById(entityId);
        if (!type.isPresent()) {
            return OperationResult.fail("Invalid repository entity " + entityId);
        }
        FolderKind kind = type.get().getFolderKind();
        int moved = 0;
        for (Long issueId : issueIds) {
            List<Leaf> leaves = folderRepository.findLeaves(issueId, entityId, kind);
            leaves.forEach(folderRepository::delete);
            moved += leaves.isEmpty() ? 0 : 1;
        }
        return OperationResult.success(moved + " test(s) moved to the root of the repository");
    }

    @Override
    public OperationResult<String> moveTestsToFolder(List<Long> issueIds, long folderId, ApplicationUser user) {
        logger.debug("Moving tests {} to folder {} for {}", issueIds, folderId, user == null ? null : user.getKey());
        return addTestsToFolder(issueIds, folderId, true);
    }

    @Override
    public void moveTests(int repositoryId, List<Long> issueIds, Long folderId) throws FolderOperationException {
        // repositoryId is used as the target folder id. folderId is compared with test ids: the
        // moved tests go after that test, or first when it is null or not in the folder.
        Folder folder = getExistingFolder(repositoryId);
        OperationResult<String> result = addTestsToFolder(issueIds, repositoryId, true);
        // Nothing is reordered when no test could be placed.
        if (result.failed()) {
            throw new FolderOperationException(result.getMessage());
        }
        List<Leaf> leaves = new ArrayList<>(folderRepository.findLeafsByFolder(folder.getID()));
        Set<Long> movingIds = new HashSet<>(issueIds);
        // The moved leaves keep their relative order from the folder.
        List<Leaf> moving = leaves.stream().filter(leaf -> movingIds.contains(leaf.getTestId())).collect(Collectors.toList());
        leaves.removeAll(moving);
        int position = 0;
        for (int i = 0; folderId != null && i < leaves.size(); i++) {
            if (leaves.get(i).getTestId() == folderId.longValue()) {
                position = i + 1;
                break;
            }
        }
        // With T1, T2, T3 and T3 moved after T1, the leaves become T1, T3, T2, ranked 1 to 3 and
        // saved.
        leaves.addAll(position, moving);
        long rank = 1;
        for (Leaf leaf : leaves) {
            leaf.setRank(rank++);
            leaf.save();
        }
    }

    @Override
    public void removeTestFromFolder(long folderId, Long issueId) throws FolderOperationException {
        // A missing folder throws even when there is no leaf to remove.
        getExistingFolder(folderId);
        folderRepository.findLeaf(issueId, folderId).ifPresent(folderRepository::delete);
    }

    @Override
    public void removeTests(Long testPlanId, List<Long> testIssueIds) {
        if (testPlanId == null || testIssueIds == null) {
            return;
        }
        // Only the tests' placements in that test plan's repository are removed.
        testIssueIds.stream()
                .flatMap(testId -> folderRepository.findLeaves(testId, testPlanId, FolderKind.TESTPLAN).stream())
                .forEach(folderRepository::delete);
    }

    @Override
    public void removeTestsFromPlan(Long testPlanId, List<Long> testIssueIds) {
        removeTests(testPlanId, testIssueIds);
    }

    @Override
    public void removeLeaves(List<Leaf> leaves, BulkEditBean bulkEditBean) {
        logger.debug("Removing {} leaves after bulk operation {}", leaves.size(),
                bulkEditBean == null ? null : bulkEditBean.getOperationName());
        leaves.forEach(folderRepository::delete);
    }

    @Override
    public Optional<LeafBean> findTestLeaf(Long issueId, Long projectId) {
        if (issueId == null || projectId == null) {
            return Optional.empty();
        }
        // Leaves without a folder are not a placement, so only the first leaf with a folder is
        // returned.
        return folderRepository.findLeaves(issueId, projectId, FolderKind.TEST).stream()
                .filter(leaf -> leaf.getFolder() != null)
                .findFirst()
                .map(leaf -> new LeafBean(leaf.getTestId(), new FolderBean(leaf.getFolder()), leaf.getLeafType(), false));
    }

    // ---------------------------------------------------------------- reading tests

    @Override
    public List<Leaf> getFolderLeaves(long folderId) {
        // Only the folder's direct leaves; getFolderLeavesById also takes those of its
        // sub-folders.
        return folderRepository.findLeafsByFolder((int) folderId);
    }

    @Override
    public List<Leaf> getFolderLeavesById(long folderId) {
        // The folder's own leaves come first, then those of the sub-folders, level by level. An
        // unknown folder gives an empty list.
        return folderRepository.findFolder(folderId)
                .map(folder -> getDescendantIds(folder).stream()
                        .flatMap(id -> folderRepository.findLeafsByFolder(id).stream())
                        .collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<Leaf> getProjectLeaves(long projectId) {
        return folderRepository.findEntityLeaves(projectId, FolderKind.TEST);
    }

    @Override
    public List<Leaf> getTestPlanLeaves(long testPlanId) {
        return folderRepository.findEntityLeaves(testPlanId, FolderKind.TESTPLAN);
    }

    @Override
    public List<Leaf> getFolderTests(long folderId) {
        return getFolderLeaves(folderId);
    }

    @Override
    public List<Leaf> getFolderTestsWithSubFolders(long folderId) {
        return getFolderLeavesById(folderId);
    }

    @Override
    public List<String> getFolderTestKeys(Long folderId) {
        return folderId == null ? Collections.emptyList() : toKeys(testIdsOf(getFolderLeaves(folderId.longValue())));
    }

    @Override
    public List<String> getTestKeysInFolders(String entityKey, Set<Long> folderIds) {
        Optional<RepositoryKey> key = findRepository(entityKey);
        if (!key.isPresent() || folderIds == null) {
            return Collections.emptyList();
        }
        // Ids of folders that are missing or belong to another repository are skipped.
        List<Leaf> leaves = folderIds.stream()
                .map(folderRepository::findFolder)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(folder -> Objects.equals(folder.getEntityId(), key.get().getId()))
                .flatMap(folder -> folderRepository.findLeafsByFolder(folder.getID()).stream())
                .collect(Collectors.toList());
        // A test found more than once is listed once, at its first place.
        return toKeys(new ArrayList<>(new LinkedHashSet<>(testIdsOf(leaves))));
    }

    @Override
    public List<Long> getAllTestIds(String entityKey) {
        return findRepository(entityKey)
                .map(key -> sorted(findEntityTestIds(key)))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<Long> getAllTests(String entityKey) {
        return getAllTestIds(entityKey);
    }

    @Override
    public List<Long> getOrphanTestIds(String entityKey, String filter, PagerFilter pagerFilter) {
        return findRepository(entityKey)
                .map(key -> page(filter(findOrphanTestIds(key), filter), pagerFilter.getStart(), pagerFilter.getMax()))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public Collection<?> getEntityTests(String entityKey) {
        // Leaves without a folder are not counted as tests of the repository here.
        return findRepository(entityKey).map(this::findEntityLeaves).orElseGet(Collections::emptyList);
    }

    @Override
    public Collection<?> getEntityTestsByStatuses(String entityKey, Set<String> statuses, TestEnvironment testEnvironment) {
        Optional<RepositoryKey> key = findRepository(entityKey);
        if (!key.isPresent()) {
            return Collections.emptyList();
        }
        return withStatuses(findEntityLeaves(key.get()), key.get(), statuses, testEnvironment);
    }

    @Override
    public Collection<?> getFolderTestsByStatuses(String entityKey, Long folderId, Set<String> statuses, TestEnvironment testEnvironment) {
        Optional<RepositoryKey> key = findRepository(entityKey);
        if (!key.isPresent() || folderId == null) {
            return Collections.emptyList();
        }
        return withStatuses(getFolderLeaves(folderId.longValue()), key.get(), statuses, testEnvironment);
    }

    @Override
    public List<String> getTestStatuses(String entityKey, Long folderId, TestEnvironment testEnvironment) {
        Optional<RepositoryKey> key = findRepository(entityKey);
        if (!key.isPresent() || folderId == null) {
            return Collections.emptyList();
        }
        // Tests whose issue no longer exists are dropped. The statuses follow the order of the
        // leaves, sub-folders included.
        Function<Issue, String> status = statusResolver(key.get(), testEnvironment);
        return getFolderLeavesById(folderId.longValue()).stream()
                .map(leaf -> issueManager.getIssueObject(leaf.getTestId()))
                .filter(Objects::nonNull)
                .map(status)
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- content beans

    @Override
    public Object getEntityContent(FolderContentBeanFactory factory, String entityKey, String filter, int page, int pageSize) {
        // The root content is the repository's tests without a leaf in a folder, shown under
        // folder id 0.
        List<Long> orphans = findRepository(entityKey)
                .map(key -> filter(findOrphanTestIds(key), filter))
                .orElseGet(Collections::emptyList);
        return createTree(factory, orphans, page, pageSize, 0);
    }

    @Override
    public Object getFolderContent(FolderContentBeanFactory factory, Long folderId, String filter, int page, int pageSize) {
        // Only the tests directly in the folder are listed.
        List<Long> tests = folderId == null ? Collections.emptyList() : filter(testIdsOf(getFolderLeaves(folderId.longValue())), filter);
        return createTree(factory, tests, page, pageSize, folderId == null ? 0 : folderId.intValue());
    }

    @Override
    public Optional<?> getEntityTree(FolderContentBeanFactory factory, String entityKey, String filter, int page, int pageSize) {
        return findRepository(entityKey)
                .map(key -> createTree(factory, filter(sorted(findEntityTestIds(key)), filter), page, pageSize, 0));
    }

    @Override
    public Optional<?> getFlatFolderContent(FolderContentBeanFactory factory, int entityId, String filter, int page, int pageSize, String parent)
            throws FlatViewLimitException {
        // entityId here is a folder id. When a parent key is given, the folder must belong to that
        // repository.
        Optional<Folder> folder = folderRepository.findFolder((long) entityId);
        if (!folder.isPresent()) {
            return Optional.empty();
        }
        if (StringUtils.isNotBlank(parent)) {
            Optional<RepositoryKey> key = findRepository(parent);
            if (!key.isPresent() || !Objects.equals(folder.get().getEntityId(), key.get().getId())) {
                return Optional.empty();
            }
        }
        // The filter runs before the limit check, so the limit applies to the matching tests of
        // the whole sub-tree. A limit of 0 or below means no limit.
        List<Long> tests = filter(new ArrayList<>(new LinkedHashSet<>(testIdsOf(getFolderLeavesById(entityId)))), filter);
        int limit = configurationService.getFlatViewMaxIssues();
        if (limit > 0 && tests.size() > limit) {
            throw new FlatViewLimitException("The folder holds " + tests.size() + " tests, more than the " + limit
                    + " the flat view shows");
        }
        return Optional.ofNullable(createTree(factory, tests, page, pageSize, entityId));
    }

    // ---------------------------------------------------------------- integrity

    @Override
    public OperationResult<Boolean> checkIntegrity(String entityKey, FolderType folderType) {
        return findRepository(entityKey, folderType)
                .map(key -> integrityService.checkIntegrity(key).map(info -> info.isCorrupted()))
                .orElseGet(() -> OperationResult.fail("Invalid repository entity " + entityKey));
    }

    @Override
    public OperationResult<String> fixIntegrity(String entityKey, FolderType folderType) {
        return findRepository(entityKey, folderType)
                .map(integrityService::fixIntegrity)
                .orElseGet(() -> OperationResult.fail("Invalid repository entity " + entityKey));
    }

    @Override
    public String getIntegrityFixerState(String entityKey, FolderType folderType) {
        return findRepository(entityKey, folderType)
                .filter(integrityService::isLocked)
                .map(key -> FIXER_RUNNING)
                .orElse(FIXER_IDLE);
    }

    // ---------------------------------------------------------------- clean-up

    @Override
    public void deleteFoldersAndLeaves(Long testPlanId) {
        if (testPlanId == null) {
            return;
        }
        // All the plan's leaves are removed, including those without a folder. The plan's root
        // folders and their sub-trees are deleted after them.
        folderRepository.findEntityLeaves(testPlanId, FolderKind.TESTPLAN).forEach(folderRepository::delete);
        folderRepository.findRootFolders(testPlanId).stream()
                .filter(folder -> folder.getFolderType() == FolderKind.TESTPLAN)
                .forEach(this::deleteFolderTree);
    }

    @Override
    public void deleteLeafByIssue(Long issueId) {
        if (issueId != null) {
            // Removes the test's leaves in every repository, project and test plan alike.
            folderRepository.findLeavesByTestId(issueId).forEach(folderRepository::delete);
        }
    }

    @Override
    public void deleteLeafByIssueAndProject(Long issueId, Long projectId) {
        if (issueId != null && projectId != null) {
            folderRepository.findLeaves(issueId, projectId, FolderKind.TEST).forEach(folderRepository::delete);
        }
    }

    @Override
    public void deleteRepositoryEntries(Long issueId) {
        deleteLeafByIssue(issueId);
    }

    @Override
    public void updateRepositoryForProject(Issue issue, Project project) {
        if (issue == null || project == null) {
            return;
        }
        // Only project placements in projects other than the new one are removed. Test plan
        // placements are kept.
        List<Leaf> oldLeaves = folderRepository.findLeavesByTestId(issue.getId()).stream()
                .filter(leaf -> leaf.getLeafType() == FolderKind.TEST)
                .filter(leaf -> leaf.getEntityId() != project.getId().longValue())
                .collect(Collectors.toList());
        // The folder path is taken from the old leaves, so it is read before they are deleted. The
        // old folders themselves stay.
        Optional<String> path = oldLeaves.stream()
                .map(Leaf::getFolder)
                .filter(Objects::nonNull)
                .map(folder -> getFolderPath(folder.getID()))
                .filter(StringUtils::isNotBlank)
                .findFirst();
        oldLeaves.forEach(folderRepository::delete);
        // The test is put under the same path in the new project. A failure to place it is only
        // logged.
        path.flatMap(folderPath -> createFolderPath(project.getKey(), folderPath))
                .ifPresent(folder -> addTestsToFolder(Collections.singletonList(issue.getId()), folder.getId(), true)
                        .logIfFailed(logger, "Unable to place test " + issue.getKey() + " in its new project: "));
    }

    // ---------------------------------------------------------------- helpers

    private Optional<RepositoryKey> findRepository(String entityKey) {
        if (StringUtils.isBlank(entityKey)) {
            return Optional.empty();
        }
        return folderTypeHelper.getFolderTypeByKey(entityKey).flatMap(type -> findRepository(entityKey, type));
    }

    private Optional<RepositoryKey> findRepository(String entityKey, FolderType folderType) {
        if (StringUtils.isBlank(entityKey) || folderType == null) {
            return Optional.empty();
        }
        // A TEST key is read as a project key, and any other type as a test plan key.
        Optional<Long> id = folderType == FolderType.TEST
                ? folderTypeHelper.getProjectId(entityKey)
                : folderTypeHelper.getTestPlanId(entityKey);
        return id.map(entityId -> new RepositoryKey(entityId, folderType));
    }

    /**
     * Null for the root: no parent, or the ids 0 and -1 that callers use for it.
     */
    private static Long toParentId(Long parentId) {
        return parentId == null || parentId.longValue() <= 0 ? null : parentId;
    }

    private Folder getExistingFolder(long folderId) throws FolderOperationException {
        return folderRepository.findFolder(folderId)
                .orElseThrow(() -> new FolderOperationException("The folder " + folderId + " does not exist"));
    }

    private Optional<Folder> findFolderEntityByPath(String folderPath, long entityId) {
        // Blank segments are dropped. Unlike createFolderPath, the names are not normalized before
        // the lookup.
        List<String> names = TestRepositoryUtil.splitPath(TestRepositoryUtil.trimRepositoryPath(folderPath)).stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (names.isEmpty()) {
            return Optional.empty();
        }
        Optional<Folder> current = Optional.empty();
        for (String name : names) {
            // Each segment is looked up under the folder found for the previous one, starting at
            // the root.
            Long parentId = current.map(folder -> (long) folder.getID()).orElse(null);
            current = folderRepository.findFolderByName(name, parentId, entityId);
            if (!current.isPresent()) {
                return Optional.empty();
            }
        }
        return current;
    }

    private long nextFolderRank(Long parentId, long entityId) {
        List<Folder> siblings = parentId == null
                ? folderRepository.findRootFolders(entityId)
                : folderRepository.findChildFolders(parentId.longValue());
        // Folders without a rank are ignored. Sibling ranks 1, 2 and 5 give 6, and no siblings
        // gives 1.
        return siblings.stream()
                .map(Folder::getRank)
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .max().orElse(0L) + 1;
    }

    private static int indexOf(List<Folder> folders, long folderId) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getID() == folderId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The folder's id followed by the ids of all folders below it.
     */
    private List<Integer> getDescendantIds(Folder root) {
        // Breadth-first, starting with the root itself. An id already collected is not expanded
        // again, so a loop in the parents cannot run forever.
        List<Integer> ids = new ArrayList<>();
        List<Folder> pending = new ArrayList<>(Collections.singletonList(root));
        while (!pending.isEmpty()) {
            Folder folder = pending.remove(0);
            if (!ids.contains(folder.getID())) {
                ids.add(folder.getID());
                pending.addAll(folderRepository.findChildFolders(folder.getID()));
            }
        }
        return ids;
    }

    private void deleteFolderTree(Folder root) {
        List<Integer> ids = getDescendantIds(root);
        // children first, so no folder is deleted while another still points at it
        Collections.reverse(ids);
        for (Integer id : ids) {
            // Each folder's leaves are deleted before the folder.
            folderRepository.findLeafsByFolder(id).forEach(folderRepository::delete);
            folderRepository.findFolder(id.longValue()).ifPresent(folderRepository::delete);
        }
    }

    private static boolean isInFolder(Leaf leaf, Folder folder) {
        return leaf.getFolder() != null && leaf.getFolder().getID() == folder.getID();
    }

    private FolderBean countedBean(Folder folder) {
        int testCount = folderRepository.findLeafsByFolder(folder.getID()).size();
        // The total includes the folder's own tests: 2 direct tests and 3 in a sub-folder give 2
        // and 5.
        int totalTestCount = getDescendantIds(folder).stream()
                .mapToInt(id -> folderRepository.findLeafsByFolder(id).size())
                .sum();
        return new FolderBean(folder, testCount, totalTestCount);
    }

    /**
     * Whether a test may be placed in the folder: a test of the folder's project, or a test of the
     * folder's test plan. Project membership is read from the issue itself, so a test that is not
     * indexed yet (a path set while it is created) still qualifies.
     */
    private Predicate<Long> belongsTo(Folder folder) {
        if (folder.getFolderType() == FolderKind.TESTPLAN) {
            // The plan's test ids are read once, when the predicate is built, not per test.
            return findEntityTestIds(new RepositoryKey(folder.getEntityId(), FolderType.TEST_PLAN))::contains;
        }
        return testId -> Optional.ofNullable(issueManager.getIssueObject(testId))
                .filter(issueTypeService::isTest)
                .map(Issue::getProjectId)
                .filter(projectId -> Objects.equals(projectId, folder.getEntityId()))
                .isPresent();
    }

    private Set<Long> findEntityTestIds(RepositoryKey key) {
        OperationResult<Set<Long>> result = key.getType().getTestIds(folderTypeHelper, key.getId());
        result.logIfFailed(logger, "Unable to read the tests of repository " + key.getId() + ": ");
        // A failed read is logged and counts as a repository with no tests.
        return result.isSuccessful() && result.get() != null ? result.get() : Collections.emptySet();
    }

    private List<Leaf> findEntityLeaves(RepositoryKey key) {
        return folderRepository.findEntityLeaves(key.getId(), key.getType().getFolderKind()).stream()
                .filter(leaf -> leaf.getFolder() != null)
                .collect(Collectors.toList());
    }

    private List<Long> findOrphanTestIds(RepositoryKey key) {
        // Orphans are the repository's tests without a leaf in a folder, in ascending id order.
        Set<Long> placed = new HashSet<>(testIdsOf(findEntityLeaves(key)));
        return sorted(findEntityTestIds(key)).stream()
                .filter(testId -> !placed.contains(testId))
                .collect(Collectors.toList());
    }

    private static List<Long> testIdsOf(List<Leaf> leaves) {
        return leaves.stream().map(Leaf::getTestId).collect(Collectors.toList());
    }

    private static List<Long> sorted(Collection<Long> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }

    private List<String> toKeys(List<Long> testIds) {
        return testIds.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }

    /**
     * The tests that the JQL filter also finds; all of them for a blank filter, none for an
     * invalid one.
     */
    private List<Long> filter(List<Long> testIds, String jql) {
        // A blank filter returns the same list, unchanged.
        if (StringUtils.isBlank(jql) || testIds.isEmpty()) {
            return testIds;
        }
        ApplicationUser user = UserUtil.getLoggedInUser();
        SearchService.ParseResult parsed = searchService.parseQuery(user, jql);
        if (!parsed.isValid()) {
            logger.error("Invalid test repository filter {}", jql);
            return Collections.emptyList();
        }
        try {
            // The search runs as the logged-in user, so tests it does not return for that user are
            // dropped. The order of testIds is kept.
            Set<Long> found = issueSearcher.searchIssueIdsSet(parsed.getQuery(), user);
            return testIds.stream().filter(found::contains).collect(Collectors.toList());
        } catch (SearchException e) {
            logger.error("Error searching the test repository filter {}", jql, e);
            return Collections.emptyList();
        }
    }

    private static <T> List<T> page(List<T> items, int start, int size) {
        // start is clamped into the list, and a size of 0 or below takes everything from start.
        // With 10 items, start 8 and size 5 give items 8 and 9.
        int from = Math.min(Math.max(start, 0), items.size());
        int to = size > 0 ? Math.min(from + size, items.size()) : items.size();
        // A copy is returned, so the caller does not hold a view of the input list.
        return new ArrayList<>(items.subList(from, to));
    }

    private Object createTree(FolderContentBeanFactory factory, List<Long> testIds, int start, int size, int folderId) {
        List<String> pageKeys = toKeys(page(testIds, start, size));
        // Keys are resolved only for the page, while the factory also gets every id.
        return factory.createTree(pageKeys, new LinkedHashSet<>(testIds), folderId);
    }

    private List<Leaf> withStatuses(List<Leaf> leaves, RepositoryKey key, Set<String> statuses, TestEnvironment environment) {
        Function<Issue, String> status = statusResolver(key, environment);
        return leaves.stream()
                .filter(leaf -> Optional.ofNullable(issueManager.getIssueObject(leaf.getTestId()))
                        .map(status)
                        .filter(statuses::contains)
                        .isPresent())
                .collect(Collectors.toList());
    }

    /**
     * The status of a test in the scope of the repository: its test plan for a test plan, every
     * version for a project.
     */
    private Function<Issue, String> statusResolver(RepositoryKey key, TestEnvironment testEnvironment) {
        // A null environment means all environments.
        TestEnvironment environment = testEnvironment == null ? TestEnvironment.all() : testEnvironment;
        Issue testPlan = key.getType() == FolderType.TEST_PLAN ? issueManager.getIssueObject(key.getId()) : null;
        // A project repository, or a test plan issue that no longer exists, uses a version scope
        // without a version, which stands for all versions.
        RequirementScope<?> scope = testPlan != null ? new TestPlanScope(testPlan, environment) : new VersionScope(null, environment);
        return test -> statusBundleContextResolver
                .resolveTestRunStatusWith(testStatusCalculator.calculateForIssue(test, scope), environment)
                .getName();
    }
}
