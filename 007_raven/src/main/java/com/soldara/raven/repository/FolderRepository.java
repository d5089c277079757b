package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;

import java.util.List;
import java.util.Optional;

/**
 * The folders of the test repositories (of projects and test plans) and the test leaves in them.
 */
@RavenComponent
public interface FolderRepository {

    /**
     * Creates the folder. The parent is looked up by id, and a parent with no stored folder behind
     * it yields a top-level folder rather than an error.
     */
    Optional<Folder> createFolder(FolderBean folder);

    /**
     * Empty for a null id or an id with no folder.
     */
    Optional<Folder> findFolder(Long id);

    /**
     * The folder of the repository entity with the name under the parent (null for the top level).
     */
    Optional<Folder> findFolderByName(String name, Long parentId, Long entityId);

    /**
     * The top level folders of the repository entity, by rank.
     */
    List<Folder> findRootFolders(long entityId);

    /**
     * All folders of the repository entity, by rank.
     */
    List<Folder> findFolders(long entityId);

    /**
     * The folders directly under the parent, by rank.
     */
    List<Folder> findChildFolders(long parentId);

    void saveFolder(Folder folder);

    void delete(Folder folder);

    /**
     * A leaf after the last one of its folder.
     */
    Optional<Leaf> createLeaf(LeafBean leaf);

    /**
     * A null folder id means the leaf of the test at the top level, not in any folder.
     */
    Optional<Leaf> findLeaf(long testId, Long folderId);

    /**
     * The leaves of the folder, by rank.
     */
    List<Leaf> findLeafsByFolder(Integer folderId);

    /**
     * All leaves of the test, of any kind and in any repository, in no set order.
     */
    List<Leaf> findLeavesByTestId(long testId);

    /**
     * The leaf of the test in its project's test repository.
     */
    Optional<Leaf> findLeafByIssueId(Long testId);

    /**
     * The leaves of the test in the repository of the entity.
     */
    List<Leaf> findLeaves(long testId, long entityId, Folder.FolderKind kind);

    /**
     * The leaves of the kind in the repository of the entity, by rank.
     */
    List<Leaf> findEntityLeaves(long entityId, Folder.FolderKind kind);

    void delete(Leaf leaf);
}
