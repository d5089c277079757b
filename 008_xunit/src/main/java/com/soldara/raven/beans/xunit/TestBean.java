package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import javax.xml.bind.annotation.*;

/**
 * Fields are bound directly; unknown properties are ignored by both Jackson generations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class TestBean {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String method;
    /**
     * Time and result are kept as the text written in the report; nothing here parses or checks
     * them.
     */
    @XmlAttribute
    private String time;
    @XmlAttribute
    private String result;
    /**
     * Null when the test has no traits element.
     */
    @XmlElement(name = "traits")
    private TraitsBean traits;
    /**
     * Null for a test without a failure element.
     */
    @XmlElement(name = "failure")
    private FailureBean failure;
    /**
     * The text of the output element, null when absent.
     */
    @XmlElement(name = "output")
    private String output;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public TraitsBean getTraits() {
        return traits;
    }

    public void setTraits(TraitsBean traits) {
        this.traits = traits;
    }

    public FailureBean getFailure() {
        return failure;
    }

    public void setFailure(FailureBean failure) {
        this.failure = failure;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
