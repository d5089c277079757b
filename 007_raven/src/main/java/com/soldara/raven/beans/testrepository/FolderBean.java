package com.soldara.raven.beans.testrepository;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.Folder;
import java.util.ArrayList;
import java.util.List;

/**
 * A view of a test repository folder.
 */
public class FolderBean {
    private Long rank;
    private String name;
    private FolderBean parent;
    private Folder.FolderKind type;
    private List<FolderBean> children = new ArrayList<>();
    private Long entityId;
    private int id;
    private int testCount;
    private int totalTestCount;
    private String userKey;
    private String testRepositoryPath;

    public FolderBean() {
    }

    public Long getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FolderBean getParent() {
        return parent;
    }

    public Folder.FolderKind getType() {
        return type;
    }

    public List<FolderBean> getChildren() {
        return children;
    }

    public Long getEntityId() {
        return entityId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTestCount() {
        return testCount;
    }

    public int getTotalTestCount() {
        return totalTestCount;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getTestRepositoryPath() {
        return testRepositoryPath;
    }

    /**
     * The counts come from the caller. The parent is rebuilt with zero counts by this same
     * constructor, so each call rebuilds the whole ancestor chain up to the root.
     */
    public FolderBean(Folder folder, int testCount, int totalTestCount) {
        this.rank = folder.getRank();
        this.name = folder.getName();
        this.parent = folder.getParent() == null ? null : new FolderBean(folder.getParent(), 0, 0);
        this.type = folder.getFolderType();
        this.entityId = folder.getEntityId();
        this.id = folder.getID();
        this.userKey = folder.getCreator();
        this.testCount = testCount;
        this.totalTestCount = totalTestCount;
    }

    public FolderBean(Folder folder) {
        this(folder, 0, 0);
    }

    public FolderBean(Long rank, String name, FolderBean parent, Folder.FolderKind type, Long entityId, ApplicationUser user) {
        this.rank = rank;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.entityId = entityId;
        // No model folder exists here, so the id is -1 until setId sets it.
        this.id = -1;
        // A null user leaves userKey null instead of failing.
        this.userKey = user == null ? null : user.getKey();
    }
}
