/*
 * Wraps the repeated <trait> children of an enclosing element as a list of TraitBean, bound by
 * JAXB through the field and tolerant of unknown JSON keys.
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
public class TraitsBean {
    /**
     * required = true marks <trait> as mandatory in a generated schema; JAXB does not enforce it
     * when unmarshalling without a schema.
     */
    @XmlElement(required = true, name = "trait")
    private List<TraitBean> traits;

    public TraitsBean(List<TraitBean> traits) {
        this.traits = traits;
    }

    public TraitsBean() {
        traits = new ArrayList<>();
    }

    public List<TraitBean> getTraits() {
        return traits;
    }

    public void setTraits(List<TraitBean> traits) {
        this.traits = traits;
    }
}
