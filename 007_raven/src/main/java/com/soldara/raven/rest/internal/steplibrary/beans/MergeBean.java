/*
 * Request body for a step merge: a set of label strings and a set of selected step ids, which JAXB
 * binds as elements straight from the fields. StepLibraryResource.mergeSteps passes both sets to
 * the manager without changing them.
 */
package com.soldara.raven.rest.internal.steplibrary.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class MergeBean {

    @XmlElement(name = "labels")
    private Set<String> labels;

    @XmlElement(name = "selectedSteps")
    private Set<Long> selectedSteps;

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

    public Set<Long> getSelectedSteps() {
        return selectedSteps;
    }

    public void setSelectedSteps(Set<Long> selectedSteps) {
        this.selectedSteps = selectedSteps;
    }
}
