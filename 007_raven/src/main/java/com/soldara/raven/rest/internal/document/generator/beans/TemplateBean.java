/*
 * Describes a stored template as an XML root element: ID, name, description, scope beans,
 * filename, attachment flag, template extension, installation type, last editor, last update date,
 * project ID and entity beans. Values are set once by the constructor and read through getters;
 * there are no setters. The scope list is copied on construction, and the date is cloned both on
 * construction and on read. The entity list, the last editor and the scope list returned by
 * getScopes are handed out by reference.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateBean {
    @XmlElement
    private int id;
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    @XmlElement
    private List<TemplateScopeBean> scopes;
    @XmlElement
    private String filename;
    @XmlElement
    private boolean includeAttachments;
    @XmlElement
    private String templateExtension;
    @XmlElement
    private String installationType;
    @XmlElement
    private AuthorBean lastEditor;
    @XmlElement
    private Date lastUpdateDate;
    @XmlElement
    private long projectID;
    @XmlElement
    private List<TemplateEntityBean> entities;

    /**
     * scopeBeans and date must be non-null, because the ArrayList constructor and clone throw
     * NullPointerException on null. entities is kept as given and may be null.
     */
    public TemplateBean(int id, String name, String description, List<TemplateScopeBean> scopeBeans,
                        String filename, boolean includeAttachments, String templateExtension,
                        String installationType, AuthorBean lastEditor, Date date,
                        long projectID, List<TemplateEntityBean> entities) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.scopes = new ArrayList<>(scopeBeans);
        this.filename = filename;
        this.includeAttachments = includeAttachments;
        this.templateExtension = templateExtension;
        this.installationType = installationType;
        this.lastEditor = lastEditor;
        this.lastUpdateDate = (Date) date.clone();
        this.projectID = projectID;
        this.entities = entities;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<TemplateScopeBean> getScopes() {
        return scopes;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public String getTemplateExtension() {
        return templateExtension;
    }

    public String getInstallationType() {
        return installationType;
    }

    public AuthorBean getLastEditor() {
        return lastEditor;
    }

    public Date getLastUpdateDate() {
        // Returns a clone, so a caller that changes the returned Date cannot alter the stored
        // timestamp.
        return (Date) this.lastUpdateDate.clone();
    }

    public long getProjectID() {
        return projectID;
    }

    /**
     * Returns the same id as getID.
     */
    public int getId() {
        return id;
    }

    public List<TemplateEntityBean> getEntities() {
        return entities;
    }
}
