package com.soldara.raven.beans.testrepository;

import com.soldara.raven.model.Folder;
import java.util.List;

/**
 * Root of a repository tree: its top folders and two totals, all tests and orphan tests, which the
 * caller computes. The children list is held as given.
 */
public class RootFolderBean {
    private Folder.FolderKind type;
    private Long entityId;
    private List<FolderBean> children;
    private int allTestsCount;
    private int allOrphanTestsCount;

    public RootFolderBean(Folder.FolderKind type, Long entityId, List<FolderBean> children, int allTestsCount, int allOrphanTestsCount) {
        this.type = type;
        this.entityId = entityId;
        this.children = children;
        this.allTestsCount = allTestsCount;
        this.allOrphanTestsCount = allOrphanTestsCount;
    }

    public Folder.FolderKind getType() {
        return type;
    }

    public Long getEntityId() {
        return entityId;
    }

    public List<FolderBean> getChildren() {
        return children;
    }

    public int getAllTestsCount() {
        return allTestsCount;
    }

    public int getAllOrphanTestsCount() {
        return allOrphanTestsCount;
    }
}
