/*
 * Carries one folder as an XML "folder" element, like FolderRestBean but without child or id
 * lists, and fills testRepositoryPath when built from a FolderBean. That path is the bean's own
 * path when it has one. Otherwise it is the parent bean's path plus this folder's name, and the
 * parent's path was derived the same way when its own constructor ran. Equality and hashing use
 * the id alone.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.model.Folder;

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
public class FolderRestSimpleBean {
    @XmlAttribute
    private int id = -1;

    @XmlAttribute
    private Long rank;

    @XmlElement(name = "name")
    private String name;

    /**
     * Transient, so ancestors are held for path building and for callers but are not written to
     * the XML.
     */
    @XmlTransient
    private FolderRestSimpleBean parent;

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


    /**
     * Delegates to the Folder constructor, then replaces the zero counts it leaves.
     */
    public FolderRestSimpleBean(Folder folder,int testsCount,int alltestsCount) {
        this(folder);
        this.testCount =testsCount;
        this.totalTestCount=alltestsCount;
    }


    /**
     * Builds every ancestor with counts 0 by recursion. No path is computed here, so
     * testRepositoryPath stays null.
     */
    public FolderRestSimpleBean(Folder folder) {
        this.rank = folder.getRank();
        this.name = folder.getName();
        if (folder.getParent() != null) {
            parent = new FolderRestSimpleBean(folder.getParent(),0,0);
        }
        this.type = folder.getFolderType();
        this.entityId = folder.getEntityId();
        this.id = folder.getID();
    }

    public FolderRestSimpleBean() {
        this.rank = 0L;
    }


    /**
     * The parent is built twice, once for the field and once for path building; both copies come
     * from the same FolderBean and recurse over all its ancestors. The delegating this(...) call
     * sets name before getRepositoryPath runs, which matters because the path appends it.
     */
    public FolderRestSimpleBean(FolderBean bean) {
        this(bean.getRank(),bean.getName(),bean.getParent() != null?new FolderRestSimpleBean(bean.getParent()):null,bean.getType(),bean.getEntityId());
        this.id=bean.getId();
        this.testRepositoryPath = getRepositoryPath(bean,bean.getParent() != null?new FolderRestSimpleBean(bean.getParent()):null);
        this.totalTestCount=bean.getTotalTestCount();
        this.testCount = bean.getTestCount();
    }

    /**
     * Uses the caller's parent both as the field and as the source of the path, so no ancestors
     * are rebuilt.
     */
    public FolderRestSimpleBean(FolderBean bean, FolderRestSimpleBean parent) {
        this(bean.getRank(),bean.getName(),parent,bean.getType(),bean.getEntityId());
        this.id=bean.getId();
        this.testRepositoryPath = getRepositoryPath(bean,parent);
        this.totalTestCount=bean.getTotalTestCount();
        this.testCount = bean.getTestCount();
    }


    /**
     * Sets no path, id or counts: id stays -1 and both counts stay 0.
     */
    public FolderRestSimpleBean(Long rank, String name, FolderRestSimpleBean parent, Folder.FolderKind type, Long entityId) {
        this.rank = rank;
        this.name = name;
        this.parent = parent;
        this.type = type;
        this.entityId = entityId;
    }

    /**
     * Example: when the bean has no path and the parent's path is "/A", a folder named "B" gets
     * "/A/B". A parent with a null path, or no parent at all, yields "". A null name is appended
     * as the text "null".
     */
    private String getRepositoryPath(FolderBean bean,FolderRestSimpleBean parent){
        if(bean.getTestRepositoryPath()!=null)
            return bean.getTestRepositoryPath();
        else if (parent != null){
            return parent.getTestRepositoryPath() != null ?  parent.getTestRepositoryPath() + "/" + this.name : "";
        }
        return "";
    }

    public String getTestRepositoryPath() {
        return testRepositoryPath;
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

    public FolderRestSimpleBean getParent() {
        return parent;
    }

    public void setParent(FolderRestSimpleBean parent) {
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

    /**
     * Equal ids mean equal beans, so two beans that still hold the default id -1 are equal;
     * hashCode hashes the same single id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderRestSimpleBean bean = (FolderRestSimpleBean) o;
        return id == bean.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
