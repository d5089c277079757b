package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Folders and leaves stored with Active Objects. Leaf ranks count within a folder, or within the
 * entity's top level when a leaf has no folder.
 */
public class FolderRepositoryImpl implements FolderRepository {

    private final ActiveObjects activeObjects;

    public FolderRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<Folder> createFolder(FolderBean folder) {
        // Only the parent bean's id is used, widened to long for findFolder; the stored folder is
        // what gets linked.
        Optional<Folder> parent = Optional.ofNullable(folder.getParent()).flatMap(p -> findFolder((long) p.getId()));
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("NAME", folder.getName()),
                new DBParam("RANK", folder.getRank()),
                new DBParam("FOLDER_TYPE", folder.getType()),
                new DBParam("ENTITY_ID", folder.getEntityId()),
                new DBParam("CREATOR", folder.getUserKey()),
                new DBParam("CREATED_DATE", new Date())));
        // PARENT_ID is set only for a stored parent, so a folder never points at a missing row.
        parent.ifPresent(p -> params.add(new DBParam("PARENT_ID", p.getID())));
        return Optional.ofNullable(activeObjects.create(Folder.class, params.toArray(new DBParam[0])));
    }

    @Override
    public Optional<Folder> findFolder(Long id) {
        // Active Objects keys are int, so ids must fit in an int to be found.
        return id == null ? Optional.empty() : Optional.ofNullable(activeObjects.get(Folder.class, id.intValue()));
    }

    @Override
    public Optional<Folder> findFolderByName(String name, Long parentId, Long entityId) {
        // "PARENT_ID = ?" with null matches no row in SQL, so the top level needs its own IS NULL
        // form.
        Query query = parentId == null
                ? Query.select().where("NAME = ? AND ENTITY_ID = ? AND PARENT_ID IS NULL", name, entityId)
                : Query.select().where("NAME = ? AND ENTITY_ID = ? AND PARENT_ID = ?", name, entityId, parentId);
        return Arrays.stream(activeObjects.find(Folder.class, query.limit(1))).findFirst();
    }

    @Override
    public List<Folder> findRootFolders(long entityId) {
        return Arrays.asList(activeObjects.find(Folder.class,
                Query.select().where("ENTITY_ID = ? AND PARENT_ID IS NULL", entityId).order("RANK ASC")));
    }

    @Override
    public List<Folder> findFolders(long entityId) {
        return Arrays.asList(activeObjects.find(Folder.class,
                Query.select().where("ENTITY_ID = ?", entityId).order("RANK ASC")));
    }

    @Override
    public List<Folder> findChildFolders(long parentId) {
        return Arrays.asList(activeObjects.find(Folder.class,
                Query.select().where("PARENT_ID = ?", parentId).order("RANK ASC")));
    }

    @Override
    public void saveFolder(Folder folder) {
        folder.save();
    }

    @Override
    public void delete(Folder folder) {
        activeObjects.delete(folder);
    }

    @Override
    public Optional<Leaf> createLeaf(LeafBean leaf) {
        Optional<Folder> folder = Optional.ofNullable(leaf.getFolder()).flatMap(f -> findFolder((long) f.getId()));
        // The entity comes from the stored folder. Without one, it falls back to the bean folder's
        // entity, then to 0 when there is no bean folder.
        long entityId = folder.map(Folder::getEntityId)
                .orElseGet(() -> Optional.ofNullable(leaf.getFolder()).map(FolderBean::getEntityId).orElse(0L));
        // Ranks count among the folder's leaves, or among the entity's leaves with no folder.
        long rank = folder.map(f -> nextRank("FOLDER_ID = ?", f.getID()))
                .orElseGet(() -> nextRank("ENTITY_ID = ? AND FOLDER_ID IS NULL", entityId));
        List<DBParam> params = new ArrayList<>(Arrays.asList(
                new DBParam("TEST_ID", leaf.getTestId()),
                new DBParam("RANK", rank),
                new DBParam("LEAF_TYPE", leaf.getType()),
                new DBParam("ENTITY_ID", entityId),
                new DBParam("CREATED_DATE", new Date())));
        folder.ifPresent(f -> params.add(new DBParam("FOLDER_ID", f.getID())));
        return Optional.ofNullable(activeObjects.create(Leaf.class, params.toArray(new DBParam[0])));
    }

    /**
     * Starts one past the number of leaves in scope, then steps over every rank already at or
     * above it, so the result is above all ranks in scope. E.g. ranks 1, 2, 7 start at 4, then go
     * to 5, 6, 7 and 8, where nothing is at or above.
     */
    private long nextRank(String where, Object param) {
        long rank = activeObjects.count(Leaf.class, where, param) + 1;
        int above;
        while ((above = activeObjects.count(Leaf.class, where + " AND RANK >= ?", param, rank)) > 0) {
            rank += above;
        }
        return rank;
    }

    @Override
    public Optional<Leaf> findLeaf(long testId, Long folderId) {
        // A null folder needs IS NULL, since "= ?" with null matches nothing.
        Query query = folderId == null
                ? Query.select().where("TEST_ID = ? AND FOLDER_ID IS NULL", testId)
                : Query.select().where("TEST_ID = ? AND FOLDER_ID = ?", testId, folderId);
        return Arrays.stream(activeObjects.find(Leaf.class, query.limit(1))).findFirst();
    }

    @Override
    public List<Leaf> findLeafsByFolder(Integer folderId) {
        return Arrays.asList(activeObjects.find(Leaf.class,
                Query.select().where("FOLDER_ID = ?", folderId).order("RANK ASC")));
    }

    @Override
    public List<Leaf> findLeavesByTestId(long testId) {
        // In no set order.
        return Arrays.asList(activeObjects.find(Leaf.class, Query.select().where("TEST_ID = ?", testId)));
    }

    @Override
    public Optional<Leaf> findLeafByIssueId(Long testId) {
        // Matches the leaf type against the TEST kind's name; the first row found if there are
        // several.
        return Arrays.stream(activeObjects.find(Leaf.class, Query.select()
                .where("TEST_ID = ? AND LEAF_TYPE = ?", testId, Folder.FolderKind.TEST.name()).limit(1))).findFirst();
    }

    @Override
    public List<Leaf> findLeaves(long testId, long entityId, Folder.FolderKind kind) {
        return Arrays.asList(activeObjects.find(Leaf.class, Query.select()
                .where("TEST_ID = ? AND ENTITY_ID = ? AND LEAF_TYPE = ?", testId, entityId, kind.name())));
    }

    @Override
    public List<Leaf> findEntityLeaves(long entityId, Folder.FolderKind kind) {
        return Arrays.asList(activeObjects.find(Leaf.class, Query.select()
                .where("ENTITY_ID = ? AND LEAF_TYPE = ?", entityId, kind.name()).order("RANK ASC")));
    }

    @Override
    public void delete(Leaf leaf) {
        activeObjects.delete(leaf);
    }
}
