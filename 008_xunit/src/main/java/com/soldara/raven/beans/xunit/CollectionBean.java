package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Same binding as the assembly: fields bound directly, unknown properties ignored by both Jackson
 * generations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionBean {
    @XmlAttribute
    private String name;
    /**
     * One entry per test element of the collection, in report order.
     */
    @XmlElement(name = "test")
    private List<TestBean> tests = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestBean> getTests() {
        return tests;
    }

    public void setTests(List<TestBean> tests) {
        this.tests = tests;
    }
}
