/*
 * Top of the folder tree as a JAXB rootFolder element: type and the top-level FolderBean children
 * as elements, entityId, id and the two overall test counts as attributes. It has no name, rank or
 * parent, and unlike FolderBean keeps the default equals, so two instances match only when they
 * are the same object.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.NodeType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rootFolder")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class RootFolderBean {

    @XmlElement(name = "type")
    private NodeType type;

    @XmlElement(name = "children")
    private List<FolderBean> children;

    @XmlAttribute
    private Long entityId;

    @XmlAttribute
    private int id = -1;

    @XmlAttribute
    private int allTestsCount = 0;

    @XmlAttribute
    private int allOrphanTestsCount = 0;

    /**
     * Leaves children and type null and both counts at 0; JAXB fills the fields directly when
     * reading XML.
     */
    public RootFolderBean() {}

    /**
     * Keeps the given children list itself, so later changes to that list show in the bean; id is
     * not a parameter and stays -1 unless setId is called.
     */
    public RootFolderBean(NodeType type, Long entityId, List<FolderBean> children, int allTestsCount, int allOrphanTestsCount) {
        this.type = type;
        this.children = children;
        this.entityId = entityId;
        this.allTestsCount = allTestsCount;
        this.allOrphanTestsCount = allOrphanTestsCount;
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
