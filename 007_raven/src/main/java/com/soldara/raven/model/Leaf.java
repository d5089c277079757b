package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * A test placed in a folder of a test repository or test plan tree.
 */
@Preload
public interface Leaf extends Entity {

    @Indexed
    long getTestId();
    void setTestId(long testId);

    Folder getFolder();
    void setFolder(Folder folder);

    Long getRank();
    void setRank(long rank);

    Folder.FolderKind getLeafType();
    void setLeafType(Folder.FolderKind leafType);

    @Indexed
    long getEntityId();
    void setEntityId(long entityId);

    Date getCreatedDate();
    void setCreatedDate(Date createdDate);

    String getArchived();
    void setArchived(String archived);
}
