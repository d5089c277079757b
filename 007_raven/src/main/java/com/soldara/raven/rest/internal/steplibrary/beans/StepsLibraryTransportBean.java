package com.soldara.raven.rest.internal.steplibrary.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The new text and labels of a library step being edited.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class StepsLibraryTransportBean {

    /**
     * JAXB fills the fields directly through FIELD access, so there are no setters. An absent
     * element leaves its field null.
     */
    @XmlElement(name = "newStepDefinition")
    private String newStepDefinition;

    /**
     * A set, so duplicate labels in the input collapse.
     */
    @XmlElement(name = "labels")
    private Set<String> labels;

    public String getNewStepDefinition() {
        return newStepDefinition;
    }

    public Set<String> getLabels() {
        return labels;
    }
}
