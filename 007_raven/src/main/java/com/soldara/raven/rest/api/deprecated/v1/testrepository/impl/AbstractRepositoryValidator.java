package com.soldara.raven.rest.api.deprecated.v1.testrepository.impl;

import com.soldara.raven.model.Folder;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.RepositoryValidator;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.TestRepositoryUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The folder checks shared by the repositories of projects and of test plans: a folder belongs to
 * the repository when its entity and kind are the repository's.
 */
abstract class AbstractRepositoryValidator implements RepositoryValidator {

    /**
     * Only new names are checked against it. A name holding it could never be reached again
     * through validateFolderPath, which splits on it.
     */
    private static final String PATH_SEPARATOR = "/";

    private final FolderRepository folderRepository;
    private final long entityId;
    private final Folder.FolderKind folderKind;

    AbstractRepositoryValidator(FolderRepository folderRepository, long entityId, Folder.FolderKind folderKind) {
        this.folderRepository = folderRepository;
        this.entityId = entityId;
        this.folderKind = folderKind;
    }

    /**
     * The key of the repository's owner, for messages.
     */
    protected abstract String getEntityKey();

    @Override
    public OperationResult<Folder> validateFolder(long folderId) {
        return findOwnFolder(folderId)
                .map(OperationResult::success)
                .orElseGet(() -> OperationResult.fail("The folder " + folderId + " does not exist in the repository of " + getEntityKey()));
    }

    @Override
    public OperationResult<Folder> validateFolderPath(String folderPath) {
        // A blank path is rejected here even if isPathValid accepts it, so the split below never
        // sees one.
        if (!TestRepositoryUtil.isPathValid(folderPath) || StringUtils.isBlank(folderPath)) {
            return OperationResult.fail("Invalid folder path '" + folderPath + "'");
        }
        List<String> names = TestRepositoryUtil.splitPath(TestRepositoryUtil.trimRepositoryPath(folderPath));
        // After trimming, an empty segment such as the middle of "a//b" would be searched as a
        // blank name, so it fails the whole path.
        if (names.isEmpty() || names.stream().anyMatch(StringUtils::isBlank)) {
            return OperationResult.fail("Invalid folder path '" + folderPath + "'");
        }
        Folder current = null;
        for (String name : names) {
            // The first name is looked up with a null parent, that is at the top level, and each
            // later name under the folder found before it.
            Long parentId = current == null ? null : Long.valueOf(current.getID());
            // findFolderByName filters only by entity id, and a project and a test plan may share
            // an id, so the kind check keeps folders of the other kind out.
            Optional<Folder> next = folderRepository.findFolderByName(name, parentId, entityId).filter(this::isOwn);
            if (!next.isPresent()) {
                return OperationResult.fail("The folder '" + name + "' of the path '" + folderPath + "' does not exist in the repository of "
                        + getEntityKey());
            }
            current = next.get();
        }
        return OperationResult.success(current);
    }

    @Override
    public OperationResult<String> validateFolderName(String name, Long parentId) {
        String folderName = StringUtils.trimToEmpty(name);
        if (folderName.isEmpty()) {
            return OperationResult.fail("The folder name must not be empty");
        }
        if (folderName.contains(PATH_SEPARATOR)) {
            return OperationResult.fail("The folder name must not contain '" + PATH_SEPARATOR + "'");
        }
        Long parent = toParentId(parentId);
        // The parent is checked to belong here first. Otherwise the sibling lookup below would
        // pass a name under a folder of another repository.
        if (parent != null && !findOwnFolder(parent.longValue()).isPresent()) {
            return OperationResult.fail("The parent folder " + parent + " does not exist in the repository of " + getEntityKey());
        }
        if (folderRepository.findFolderByName(folderName, parent, entityId).filter(this::isOwn).isPresent()) {
            return OperationResult.fail("A folder named '" + folderName + "' already exists there");
        }
        return OperationResult.success(folderName);
    }

    @Override
    public OperationResult<Folder> validateMove(long folderId, Long newParentId) {
        Optional<Folder> folder = findOwnFolder(folderId);
        if (!folder.isPresent()) {
            return OperationResult.fail("The folder " + folderId + " does not exist in the repository of " + getEntityKey());
        }
        Long parent = toParentId(newParentId);
        if (parent != null) {
            if (!findOwnFolder(parent.longValue()).isPresent()) {
                return OperationResult.fail("The folder " + parent + " does not exist in the repository of " + getEntityKey());
            }
            // The set holds the folder's own id too, so a move into itself fails here. Folder ids
            // are Integers, so the long parent is compared as an int.
            if (getDescendantIds(folder.get()).contains(parent.intValue())) {
                return OperationResult.fail("A folder cannot be moved into itself or its sub-folders");
            }
        }
        Integer currentParent = folder.get().getParent() == null ? null : folder.get().getParent().getID();
        // Both sides are null for the top level, so a top-level folder moved to 0 or -1 takes this
        // path.
        if (Objects.equals(currentParent, parent == null ? null : parent.intValue())) {
            // staying under the same parent: its own name is no conflict
            return OperationResult.success(folder.get());
        }
        if (folderRepository.findFolderByName(folder.get().getName(), parent, entityId).filter(this::isOwn).isPresent()) {
            return OperationResult.fail("A folder named '" + folder.get().getName() + "' already exists there");
        }
        return OperationResult.success(folder.get());
    }

    private Optional<Folder> findOwnFolder(long folderId) {
        return folderRepository.findFolder(folderId).filter(this::isOwn);
    }

    private boolean isOwn(Folder folder) {
        return Objects.equals(folder.getEntityId(), entityId) && folder.getFolderType() == folderKind;
    }

    /**
     * Null for the top level: no parent, or the ids 0 and -1 that callers use for it.
     */
    private static Long toParentId(Long parentId) {
        // Any id of 0 or less means top level: 0, -1 and -7 all give null, and 12 stays 12.
        return parentId == null || parentId.longValue() <= 0 ? null : parentId;
    }

    /**
     * The folder's id and the ids of all folders below it.
     */
    private Set<Integer> getDescendantIds(Folder root) {
        Set<Integer> ids = new HashSet<>();
        List<Folder> pending = new ArrayList<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            // Taking from the front walks the tree level by level; nothing depends on the order
            // beyond every folder being visited.
            Folder folder = pending.remove(0);
            // the set guards against a corrupted tree whose parents loop
            if (ids.add(folder.getID())) {
                pending.addAll(folderRepository.findChildFolders(folder.getID()));
            }
        }
        return ids;
    }
}
