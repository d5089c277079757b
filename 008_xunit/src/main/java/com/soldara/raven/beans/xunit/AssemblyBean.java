package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * JAXB binds the fields directly, so names come from these annotations, not the accessors. Both
 * Jackson generations ignore unknown properties, so extra report content does not fail reading.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AssemblyBean {
    @XmlAttribute
    private String name;
    /**
     * Null when the assembly has no errors element.
     */
    @XmlElement(name = "errors")
    private ErrorsBean errors;
    /**
     * Starts as an empty list; the setter may replace it, also with null.
     */
    @XmlElement(name = "collection")
    private List<CollectionBean> collections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ErrorsBean getErrors() {
        return errors;
    }

    public void setErrors(ErrorsBean errors) {
        this.errors = errors;
    }

    public List<CollectionBean> getCollections() {
        return collections;
    }

    public void setCollections(List<CollectionBean> collections) {
        this.collections = collections;
    }
}
