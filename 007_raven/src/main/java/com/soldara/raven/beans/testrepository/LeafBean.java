package com.soldara.raven.beans.testrepository;

import com.soldara.raven.model.Folder;

/**
 * A test placed in a repository folder, with the folder's kind and whether the test is archived.
 */
public class LeafBean {
    private long testId;
    private FolderBean folder;
    private Folder.FolderKind type;
    private boolean archived;

    public LeafBean(long testId, FolderBean folder, Folder.FolderKind type, boolean archived) {
        this.testId = testId;
        this.folder = folder;
        this.type = type;
        this.archived = archived;
    }

    public long getTestId() {
        return testId;
    }

    public FolderBean getFolder() {
        return folder;
    }

    public Folder.FolderKind getType() {
        return type;
    }

    public boolean isArchived() {
        return archived;
    }
}
