/*
 * Request body naming a store template to install into a project under a given name, read and
 * written by JAXB through the annotated fields.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateStoreInstall
{
    @XmlElement
    private long templateStoreID;

    @XmlElement
    private long projectID;

    @XmlElement
    private String templateName;

    /**
     * JAXB needs this no-argument constructor to unmarshal. It leaves both IDs at 0 and the name
     * null until the setters or field binding fill them.
     */
    public TemplateStoreInstall(){}

    public TemplateStoreInstall(long templateStoreID, long projectID, String templateName)
    {
        this.templateStoreID = templateStoreID;
        this.projectID = projectID;
        this.templateName = templateName;
    }

    public long getTemplateStoreID() { return templateStoreID; }

    public long getProjectID() { return projectID; }

    public void setTemplateStoreID(long templateStoreID) { this.templateStoreID = templateStoreID; }

    public void setProjectID(long projectID) { this.projectID = projectID; }

    public String getTemplateName() { return templateName; }

    public void setTemplateName(String templateName) { this.templateName = templateName; }

}
