package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * A folder of a test repository (of a project) or of a test plan's folder tree.
 */
@Preload
public interface Folder extends Entity {

    /**
     * Which tree the folder belongs to: a project's test repository or a test plan.
     */
    enum FolderKind implements NodeType {
        TEST,
        TESTPLAN
    }

    String getName();
    void setName(String name);

    Folder getParent();
    void setParent(Folder parent);

    Long getRank();
    void setRank(Long rank);

    FolderKind getFolderType();
    void setFolderType(FolderKind folderType);

    /**
     * Project id for TEST folders, test plan issue id for TESTPLAN folders.
     */
    @Indexed
    Long getEntityId();
    void setEntityId(Long entityId);

    String getCreator();
    void setCreator(String creator);

    Date getCreatedDate();
    void setCreatedDate(Date createdDate);
}
