package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import javax.xml.bind.annotation.*;

/**
 * Fields are bound directly. Type and name are attributes, while the failure is a child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorBean {
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String name;
    /**
     * Null when the error has no failure element.
     */
    @XmlElement(name = "failure")
    private FailureBean failure;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FailureBean getFailure() {
        return failure;
    }

    public void setFailure(FailureBean failure) {
        this.failure = failure;
    }
}
