/*
 * Carries one test-repository folder as an XML "folder" element, copied from either a Folder model
 * or a FolderBean. The constructors that take a Folder or a lone FolderBean rebuild the whole
 * ancestor chain by recursing on getParent until they reach a folder without a parent. The
 * (FolderBean, FolderRestBean) constructor instead reuses a parent the caller has already built.
 * Only id, rank, name, the two counts, testRepositoryPath and folderIds reach the XML; parent,
 * type and entityId stay in memory. Identity is the folder id alone.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.model.Folder;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "folder")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class FolderRestBean  {
    /**
     * Stays -1 when the bean comes from the no-argument or five-argument constructor, since only
     * the Folder and FolderBean paths copy an id.
     */
    @XmlAttribute
    private int id = -1;

    @XmlAttribute
    private Long rank;

    @XmlElement(name = "name")
    private String name;

    /**
     * Transient, so the XML holds no parent element and a tree whose children point back to their
     * parent is written only downwards.
     */
    @XmlTransient
    private FolderRestBean parent;

    @XmlTransient
    private Folder.FolderKind type;

    @XmlTransient
    private Long entityId;

    @XmlAttribute
    private int testCount = 0;

    @XmlAttribute
    private int totalTestCount = 0;

    @XmlAttribute
    private String testRepositoryPath;

    @XmlAttribute
    private List<Integer> folderIds;


    /**
     * Runs the Folder constructor first, then overwrites the zero counts it leaves with the given
     * ones.
     */
    public FolderRestBean(Folder folder,int testsCount,int alltestsCount) {
        this(folder);
        this.testCount =testsCount;
        this.totalTestCount=alltestsCount;
    }


    /**
     * Each ancestor is copied with counts 0 through the three-argument constructor, which calls
     * this one again, so a folder with two ancestors builds two parent beans. testRepositoryPath
     * and folderIds stay null.
     */
    public FolderRestBean(Folder folder) {
        this.rank = folder.getRank();
        this.name = folder.getName();
        if (folder.getParent() != null) {
            parent = new FolderRestBean(folder.getParent(),0,0);
        }
        this.type = folder.getFolderType();
        this.entityId = folder.getEntityId();
        this.id = folder.getID();
    }

    /**
     * Leaves id at -1, name null and both counts 0; rank is set to 0 rather than null.
     */
    public FolderRestBean() {
        this.rank = 0L;
    }


    /**
     * Unlike the Folder constructor, the parents built recursively here keep their own counts,
     * taken from each ancestor FolderBean.
     */
    public FolderRestBean(FolderBean bean) {
        this.rank = bean.getRank();
        this.name = bean.getName();
        this.parent = bean.getParent() != null?new FolderRestBean(bean.getParent()):null;
        this.type = bean.getType();
        this.entityId = bean.getEntityId();
        this.id=bean.getId();
        this.totalTestCount=bean.getTotalTestCount();
        this.testCount = bean.getTestCount();
    }

    /**
     * Takes the parent ready-made, so building a tree from the root down copies each folder once
     * instead of rebuilding its ancestors for every node.
     */
    public FolderRestBean(FolderBean bean, FolderRestBean parent) {
        this(bean.getRank(),bean.getName(),parent,bean.getType(),bean.getEntityId());
        this.id=bean.getId();
        this.totalTestCount=bean.getTotalTestCount();
        this.testCount = bean.getTestCount();
    }


    /**
     * id stays -1 and both counts stay 0 unless they are set afterwards.
     */
    public FolderRestBean(Long rank, String name, FolderRestBean parent, Folder.FolderKind type, Long entityId) {
        this.rank = rank;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.entityId = entityId;
    }

    public String getTestRepositoryPath() {
        return this.testRepositoryPath;
    }

    public void setTestRepositoryPath(String testRepositoryPath) {
        this.testRepositoryPath = testRepositoryPath;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FolderRestBean getParent() {
        return parent;
    }

    public void setParent(FolderRestBean parent) {
        this.parent = parent;
    }

    public Folder.FolderKind getType() {
        return type;
    }

    public void setType(Folder.FolderKind type) {
        this.type = type;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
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

    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    public int getTotalTestCount() {
        return totalTestCount;
    }

    public void setTotalTestCount(int totalTestCount) {
        this.totalTestCount = totalTestCount;
    }

    public List<Integer> getFolderIds() {
        return this.folderIds;
    }

    public void setFolderIds(List<Integer> folderIds) {
        this.folderIds = folderIds;
    }

    /**
     * Two beans are equal when their ids match, whatever their names or counts, so two beans that
     * still hold the default id -1 are equal. hashCode agrees with this by hashing the id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderRestBean bean = (FolderRestBean) o;
        return id == bean.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
