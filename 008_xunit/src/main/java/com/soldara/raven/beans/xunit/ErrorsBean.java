/*
 * Holds the <error> children of an enclosing element as ErrorBean items; with no root annotation
 * it is bound only as a nested element, and unknown JSON keys are skipped.
 */
package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorsBean {
    @XmlElement(name = "error")
    private List<ErrorBean> errors;

    /**
     * Keeps the given list reference rather than a copy.
     */
    public ErrorsBean(List<ErrorBean> errors) {
        this.errors = errors;
    }

    /**
     * An empty default keeps getErrors non-null when no <error> children are present.
     */
    public ErrorsBean() {
        errors = new ArrayList<>();
    }

    public List<ErrorBean> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorBean> errors) {
        this.errors = errors;
    }
}
