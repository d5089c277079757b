/*
 * Holds a status name, colour and title for JAXB serialization, copied from a run status, a step
 * status or three given strings. The colour is read and written through getStatusStyle and
 * setStatusStyle, and the name is also returned by getName; both pairs use the same fields.
 */
package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class StatusBean {

    private String status;

    /**
     * Serialized under the field name statusColor because access is by field, even though the
     * accessors call it style.
     */
    private String statusColor;

    private String statusTitle;

    public StatusBean(TestRunStatus testRunStatus) {
        this.status = testRunStatus.getName();
        this.statusColor = testRunStatus.getColor();
        this.statusTitle = testRunStatus.getDescription();
    }

    public StatusBean(TestStepStatus testStepStatus) {
        this.status = testStepStatus.getName();
        this.statusColor = testStepStatus.getColor();
        this.statusTitle = testStepStatus.getDescription();
    }

    public StatusBean(String status, String statusColor, String statusTitle) {
        this.status = status;
        this.statusColor = statusColor;
        this.statusTitle = statusTitle;
    }

    /**
     * Leaves all three fields null; JAXB needs a public no-arg constructor to instantiate the
     * bean.
     */
    public StatusBean() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusStyle() {
        return statusColor;
    }

    public void setStatusStyle(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    /**
     * Alias of getStatus that returns the same field.
     */
    public String getName() {
        return status;
    }
}
