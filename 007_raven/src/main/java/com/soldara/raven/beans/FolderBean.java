/*
 * Copies a Folder model into a JAXB-mapped folder element, with rank, entityId, id and the two
 * test counts as attributes and name, parent, type and children as nested elements. A bean built
 * from a Folder carries a copy of the whole ancestor chain through parent, while children starts
 * as an empty list. Equality and hashing rest on id alone.
 */
package com.soldara.raven.beans;

import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.NodeType;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "folder")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class FolderBean {


    @XmlAttribute
    private Long rank;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "parent")
    private FolderBean parent;

    @XmlElement(name = "type")
    private NodeType type;

    @XmlElement(name = "children")
    private List<FolderBean> children;

    @XmlAttribute
    private Long entityId;

    @XmlAttribute
    private int id = -1;

    @XmlAttribute
    private int testCount = 0;

    @XmlAttribute
    private int totalTestCount = 0;


    /**
     * Each ancestor is copied through this same constructor with both counts at 0, so for a folder
     * C inside B inside A the bean for C holds B, B holds A, and A has no parent; no ancestor copy
     * gets children.
     */
    public FolderBean(Folder folder, int testCount, int totalTestCount) {
        this.rank = folder.getRank();
        this.name = folder.getName();
        if (folder.getParent() != null) {
            this.parent = new FolderBean(folder.getParent(), 0, 0);
        }
        this.type = folder.getFolderType();
        this.children = Lists.newArrayList();
        this.entityId = folder.getEntityId();
        this.id = folder.getID();
        this.testCount = testCount;
        this.totalTestCount = totalTestCount;
    }

    /**
     * Same copy as the three-argument constructor, leaving testCount and totalTestCount at 0.
     */
    public FolderBean(Folder folder) {
        this.rank = folder.getRank();
        this.name = folder.getName();
        if (folder.getParent() != null) {
            this.parent = new FolderBean(folder.getParent(), 0, 0);
        }
        this.type = folder.getFolderType();
        this.children = Lists.newArrayList();
        this.entityId = folder.getEntityId();
        this.id = folder.getID();
    }


    /**
     * JAXB needs a no-argument constructor to unmarshal; here rank starts at 0, children empty and
     * id at -1.
     */
    public FolderBean() {
        children = Lists.newArrayList();
        rank = 0L;
    }

    /**
     * Unlike the other constructors this leaves children null and id at -1, so getChildren returns
     * null until setChildren is called.
     */
    public FolderBean(Long rank, String name, FolderBean parent, NodeType type, Long entityId) {
        this.rank = rank;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.entityId = entityId;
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

    public FolderBean getParent() {
        return parent;
    }

    public void setParent(FolderBean parent) {
        this.parent = parent;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public List<FolderBean> getChildren() {
        return children;
    }

    public void setChildren(List<FolderBean> children) {
        this.children = children;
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

    /**
     * Only id is compared, so two beans with the same id are equal whatever their names or counts;
     * beans never given an id all share -1 and so equal each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderBean that = (FolderBean) o;
        return id == that.id;
    }

    /**
     * Hashes id alone to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
