/*
 * Extends the folder bean with a list of child folders written as "folders" elements, turning a
 * FolderBean tree into a nested XML tree. The FolderBean constructors walk the tree top-down: each
 * node maps its children to new beans that receive the node itself as their parent. The path
 * variant hands each child the node's path plus "/" plus the node's name. The class keeps its own
 * parent and type fields, which hide the inherited ones, and its getters read these.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.model.Folder;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "folder")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class FolderRestCompleteBean extends FolderRestBean {

    /**
     * Hides the inherited parent field: the getter and setter here use this one, while the
     * superclass constructors fill the inherited one.
     */
    @XmlTransient
    private FolderRestCompleteBean parent;

    @XmlTransient
    private Folder.FolderKind type;

    @XmlElement(name = "folders")
    private List<FolderRestCompleteBean> folders;

    /**
     * Fills only the inherited fields, so the children list and this class's own parent and type
     * stay null.
     */
    public FolderRestCompleteBean(Folder folder, int testsCount, int alltestsCount) {
        super(folder, testsCount, alltestsCount);
    }

    /**
     * The parent is built a second time here, as this class's type with counts 0, recursing up the
     * ancestors. The children list starts empty rather than null.
     */
    public FolderRestCompleteBean(Folder folder) {
        super(folder);
        if (folder.getParent() != null) {
            parent = new FolderRestCompleteBean(folder.getParent(), 0, 0);
        }
        this.folders = Lists.newArrayList();
    }

    public FolderRestCompleteBean() {
        this.folders = Lists.newArrayList();
    }

    /**
     * Children receive this before its folders field is assigned. They only store the reference,
     * so the partly built node is not read during the recursion.
     */
    public FolderRestCompleteBean(FolderBean bean, FolderRestCompleteBean parent) {
        super(bean, parent);
        this.parent = parent;
        this.type = bean.getType();
        this.folders = bean.getChildren().stream().map(folderBean -> new FolderRestCompleteBean(folderBean, this)).collect(Collectors.toList());
    }

    /**
     * Example: called with "" for a top folder "A", this node's path is "", child "B" gets "" +
     * "/" + "A" = "/A", and B's children get "/A/B". Each path therefore names the folders above
     * the node, not the node itself. The path is set before the children are built because their
     * paths read it.
     */
    public FolderRestCompleteBean(FolderBean bean, FolderRestCompleteBean parent, String testRepositoryPath) {
        super(bean, parent);
        this.parent = parent;
        this.type = bean.getType();
        this.setTestRepositoryPath(testRepositoryPath);
        this.folders = bean.getChildren().stream().map(folderBean -> new FolderRestCompleteBean(folderBean, this, this.getTestRepositoryPath() + "/" + this.getName())).collect(Collectors.toList());
    }


    public FolderRestCompleteBean(Long rank, String name, FolderRestCompleteBean parent, Folder.FolderKind type, Long entityId) {
        super(rank, name, parent, type, entityId);
        this.parent = parent;
        this.type = type;
    }

    @Override
    public FolderRestCompleteBean getParent() {
        return parent;
    }

    public void setParent(FolderRestCompleteBean parent) {
        this.parent = parent;
    }

    @Override
    public Folder.FolderKind getType() {
        return type;
    }

    @Override
    public void setType(Folder.FolderKind type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change this bean's
     * children.
     */
    public List<FolderRestCompleteBean> getChildren() {
        return folders;
    }

    public void setChildren(List<FolderRestCompleteBean> children) {
        this.folders = children;
    }

}
