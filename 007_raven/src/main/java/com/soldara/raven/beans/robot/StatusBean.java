package com.soldara.raven.beans.robot;

import javax.xml.bind.annotation.*;

/**
 * Start and end times are kept as the raw attribute strings; any text inside the element becomes
 * errorMessage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusBean {
    @XmlAttribute
    private String status;
    @XmlAttribute
    private String starttime;
    @XmlAttribute
    private String endtime;
    @XmlValue
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
