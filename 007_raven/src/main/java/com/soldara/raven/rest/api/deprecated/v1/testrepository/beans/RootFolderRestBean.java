/*
 * Represents the top of a folder tree as a "rootFolder" XML element: the top-level folders as
 * nested FolderRestCompleteBean trees, with allTestsCount and allOrphanTestsCount as attributes.
 * It is built either from ready lists, which are copied, or from a RootFolderBean, whose children
 * are converted top-down starting from an empty path. Type, entity id and id are held in memory
 * only.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testrepository.RootFolderBean;
import com.soldara.raven.model.Folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "rootFolder")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class RootFolderRestBean {
    @XmlTransient
    private Folder.FolderKind type;

    @XmlElement(name = "folders")
    private List<FolderRestCompleteBean> folders;

    @XmlTransient
    private Long entityId;

    /**
     * Transient and never set by a constructor, so it stays -1 unless setId is called.
     */
    @XmlTransient
    private int id = -1;

    @XmlAttribute
    private int allTestsCount;

    @XmlAttribute
    private int allOrphanTestsCount;

    @XmlAttribute(name = "testRepositoryPath")
    private String testRepositoryPath;

    /**
     * One shared instance with null type and entity id, no folders and zero counts; its
     * testRepositoryPath is null.
     */
    public static final RootFolderRestBean EMPTY = new RootFolderRestBean(null, null, Collections.emptyList(), 0, 0);

    public RootFolderRestBean() {
    }

    /**
     * Copies the given folders into a new list, so later changes to the caller's list do not reach
     * this bean. A null list fails in addAll with a NullPointerException. testRepositoryPath stays
     * null.
     */
    public RootFolderRestBean(Folder.FolderKind type, Long entityId, List<FolderRestCompleteBean> folders, int allTestsCount, int allOrphanTestsCount) {
        this.type = type;
        this.folders = new ArrayList<>();
        this.folders.addAll(folders);
        this.entityId = entityId;
        this.allTestsCount = allTestsCount;
        this.allOrphanTestsCount = allOrphanTestsCount;
    }

    /**
     * Copies the folders just as the five-argument constructor does, and also sets the path
     * attribute.
     */
    public RootFolderRestBean(Folder.FolderKind type, Long entityId, List<FolderRestCompleteBean> folders, int allTestsCount, int allOrphanTestsCount, String testRepositoryPath) {
        this.type = type;
        this.folders = new ArrayList<>();
        this.folders.addAll(folders);
        this.entityId = entityId;
        this.allTestsCount = allTestsCount;
        this.allOrphanTestsCount = allOrphanTestsCount;
        this.testRepositoryPath=testRepositoryPath;
    }

    /**
     * Each top folder is converted with no parent and the path "", so a top folder "A" carries ""
     * and its children carry "/A". The root's own testRepositoryPath is left null, and the folders
     * list is the one the stream collector returns.
     */
    public RootFolderRestBean(RootFolderBean bean) {
        this.type = bean.getType();
        this.folders = bean.getChildren().stream().map(folderBean -> new FolderRestCompleteBean(folderBean, null, "")).collect(Collectors.toList());
        this.entityId = bean.getEntityId();
        this.allTestsCount = bean.getAllTestsCount();
        this.allOrphanTestsCount = bean.getAllOrphanTestsCount();
    }

    public Folder.FolderKind getType() {
        return type;
    }

    public void setType(Folder.FolderKind type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAllTestsCount() {
        return allTestsCount;
    }

    public void setAllTestsCount(int allTestsCount) {
        this.allTestsCount = allTestsCount;
    }

    public int getAllOrphanTestsCount() {
        return allOrphanTestsCount;
    }

    public void setAllOrphanTestsCount(int allOrphanTestsCount) {
        this.allOrphanTestsCount = allOrphanTestsCount;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

}
