package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import javax.xml.bind.annotation.*;

/**
 * Fields are bound directly; unknown properties are ignored by both Jackson generations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class FailureBean {
    /**
     * Message and stack trace are child elements, not attributes.
     */
    @XmlElement(name = "message")
    private String message;
    /**
     * The element name "stack-trace" differs from the field name and must stay as written.
     */
    @XmlElement(name = "stack-trace")
    private String stackTrace;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
