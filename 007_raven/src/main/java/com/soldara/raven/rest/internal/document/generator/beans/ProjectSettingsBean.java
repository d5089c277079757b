/*
 * Mutable pairing of a project ID with a boolean status flag. The no-argument constructor and
 * setters serve binding, and the two-argument constructor builds it directly; the no-argument form
 * leaves projectID 0 and status false.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ProjectSettingsBean {
    @XmlElement
    private long projectID;
    @XmlElement
    private boolean status;

    public ProjectSettingsBean() {
    }

    public ProjectSettingsBean(long projectID, boolean status) {
        this.projectID = projectID;
        this.status = status;
    }

    public long getProjectID() {
        return projectID;
    }

    public boolean isStatus() {
        return status;
    }

    public void setProjectID(long projectID) {
        this.projectID = projectID;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
