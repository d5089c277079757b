package com.soldara.raven.rest.api.v1.settings.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A test step status as the settings API lists it, with the test run status it maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStepStatusSettingBean {

    /**
     * With field access every field is bound as an XML attribute, so renaming a field renames its
     * attribute.
     */
    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private Integer rank;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String description;

    @XmlAttribute
    private Integer testStatusId;

    @XmlAttribute
    private String color;

    /**
     * Needed to create the bean without values. There are no setters, so values come only from the
     * other constructor or from field access.
     */
    public TestStepStatusSettingBean() {
    }

    public TestStepStatusSettingBean(Integer id, Integer rank, String name, String description, Integer testStatusId, String color) {
        this.id = id;
        this.rank = rank;
        this.name = name;
        this.description = description;
        this.testStatusId = testStatusId;
        this.color = color;
    }

    public Integer getId() {
        return id;
    }

    public Integer getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getTestStatusId() {
        return testStatusId;
    }

    public String getColor() {
        return color;
    }
}
