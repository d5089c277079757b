package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * One test-method result. Every attribute, including the times, the duration and the config flag,
 * is kept as raw text, and this class never parses it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestMethodBean {
    @XmlAttribute
    private String status;
    @XmlAttribute
    private String name;
    /**
     * Duration in milliseconds, as the text of duration-ms; null when the attribute is absent.
     */
    @XmlAttribute(name = "duration-ms")
    private String duration;
    @XmlAttribute(name = "started-at")
    private String startedAt;
    @XmlAttribute(name = "finished-at")
    private String finishedAt;
    /**
     * Kept as raw text rather than a boolean, so an absent attribute (null) can be told apart from
     * "false".
     */
    @XmlAttribute(name = "is-config")
    private String isConfig;
    /**
     * params, exception and attributes are each null when their child element is missing.
     */
    @XmlElement(name = "params")
    private ParamsBean params;
    @XmlElement(name = "exception")
    private ExceptionBean exception;
    @XmlElement(name = "attributes")
    private AttributesBean attributes;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getIsConfig() {
        return isConfig;
    }

    public void setIsConfig(String isConfig) {
        this.isConfig = isConfig;
    }

    public ParamsBean getParams() {
        return params;
    }

    public void setParams(ParamsBean params) {
        this.params = params;
    }

    public ExceptionBean getException() {
        return exception;
    }

    public void setException(ExceptionBean exception) {
        this.exception = exception;
    }

    public AttributesBean getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributesBean attributes) {
        this.attributes = attributes;
    }
}
