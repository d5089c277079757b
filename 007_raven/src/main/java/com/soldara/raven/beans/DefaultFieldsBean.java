/*
 * Holds a set of default field values keyed by an integer id: environment, a step description in
 * raw and rendered form, affected versions, labels and components. JAXB reads and writes it
 * through its fields. The id becomes an attribute of the defaultField root element, and each other
 * field becomes an element. List fields repeat that element once per item. The no-arg constructor
 * and setters let JAXB and callers fill it in piece by piece, while the full constructor sets
 * everything at once.
 */
package com.soldara.raven.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "defaultField")
@XmlAccessorType(XmlAccessType.FIELD)
public class DefaultFieldsBean {

    /**
     * Written as an XML attribute, so it appears as id on the defaultField element instead of as a
     * child element.
     */
    @XmlAttribute
    private int id;

    @XmlElement(name = "environment")
    private String environment;

    @XmlElement(name = "stepDescription")
    private String stepDescription;

    @XmlElement(name = "stepDescriptionRendered")
    private String stepDescriptionRendered;

    /**
     * Each version becomes its own affectVersion element (singular) even though the field is
     * plural.
     */
    @XmlElement(name = "affectVersion")
    private List<AffectVersion> affectVersions;

    @XmlElement(name = "label")
    private List<String> labels;

    @XmlElement(name = "components")
    private List<String> components;

    public DefaultFieldsBean() {
    }

    public DefaultFieldsBean(int id, String environment, String stepDescription, String stepDescriptionRendered, List<AffectVersion> affectVersions, List<String> labels, List<String> components) {
        this.id = id;
        this.environment = environment;
        this.stepDescription = stepDescription;
        this.stepDescriptionRendered = stepDescriptionRendered;
        this.affectVersions = affectVersions;
        this.labels = labels;
        this.components = components;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getStepDescription() {
        return stepDescription;
    }

    public void setStepDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public String getStepDescriptionRendered() {
        return stepDescriptionRendered;
    }

    public void setStepDescriptionRendered(String stepDescriptionRendered) {
        this.stepDescriptionRendered = stepDescriptionRendered;
    }

    /**
     * The accessor names are singular while the field is plural. With field access, the accessor
     * names do not change the XML names.
     */
    public List<AffectVersion> getAffectVersion() {
        return affectVersions;
    }

    public void setAffectVersion(List<AffectVersion> affectVersions) {
        this.affectVersions = affectVersions;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public List<String> getComponents() {
        return components;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    /**
     * Public mutable fields and a no-arg constructor, so JAXB can both write this type out and
     * build it from XML.
     */
    public static class AffectVersion {
        public String label;
        public long id;

        public AffectVersion() {
        }

        public AffectVersion(String label, long id) {
            this.label = label;
            this.id = id;
        }
    }
}
