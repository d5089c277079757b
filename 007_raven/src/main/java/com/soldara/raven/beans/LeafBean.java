/*
 * Copies a Leaf model, or joins a test id with a FolderBean, into a JAXB-mapped leaf element with
 * rank and id as attributes and testId, folder, entityId and type as elements; the folder is
 * nested as a full FolderBean, ancestor chain included.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.NodeType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "leaf")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class LeafBean {


    @XmlAttribute
    private Long rank;

    @XmlElement(name = "testId")
    private long testId;

    @XmlElement(name = "folder")
    private FolderBean folder;

    @XmlElement(name = "entityId")
    private long entityId;

    @XmlElement(name = "type")
    private NodeType type;

    @XmlAttribute
    private int id = -1;

    /**
     * The folder goes through FolderBean(Folder), which reads from it at once, so a leaf whose
     * folder is null makes this throw NullPointerException.
     */
    public LeafBean(Leaf leaf) {
        this.rank = leaf.getRank();
        this.testId = leaf.getTestId();
        this.id = leaf.getID();
        this.entityId = leaf.getEntityId();
        this.folder = new FolderBean(leaf.getFolder());
        this.type = leaf.getLeafType();
    }

    /**
     * entityId is taken from the folder, not passed in; as the field is a primitive long, a folder
     * whose entityId is null makes the unboxing throw NullPointerException. rank starts at 0 and
     * id stays -1.
     */
    public LeafBean(long testId, FolderBean folder, NodeType entityType) {
        this.rank = 0L;
        this.testId = testId;
        this.entityId = folder.getEntityId();
        this.folder = folder;
        this.type = entityType;
    }

    /**
     * Same as the three-argument constructor but with an explicit rank, which may be null.
     */
    public LeafBean(Long rank, long testId, FolderBean folder, NodeType entityType) {
        this.rank = rank;
        this.testId = testId;
        this.entityId = folder.getEntityId();
        this.folder = folder;
        this.type = entityType;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public long getTestId() {
        return testId;
    }

    public void setTestId(long testId) {
        this.testId = testId;
    }

    public FolderBean getFolder() {
        return folder;
    }

    public void setFolder(FolderBean folder) {
        this.folder = folder;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }
}
