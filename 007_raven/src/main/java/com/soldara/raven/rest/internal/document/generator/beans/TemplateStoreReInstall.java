/*
 * Extends the install request with the ID of an existing template, so a reinstall names both the
 * store template and the local template to act on.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateStoreReInstall extends TemplateStoreInstall
{
    @XmlElement
    private long templateID;

    public TemplateStoreReInstall() {}
    
    /**
     * Sets only the template ID, so the inherited store ID, project ID and name stay at 0 and
     * null.
     */
    public TemplateStoreReInstall(long templateID)
    {
        this.templateID = templateID;
    }

    public TemplateStoreReInstall(long templateStoreID, long projectID, long templateID, String templateName)
    {
        super(templateStoreID, projectID, templateName);
        this.templateID = templateID;
    }

    public long getTemplateID() { return templateID; }

    public void setTemplateID(long templateID) { this.templateID = templateID; }

}
