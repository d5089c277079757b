/*
 * Holds one test status for the settings REST output: its id, its position in the returned list,
 * display name, description, colour, whether it is final and the name of the requirement status it
 * corresponds to. JAXB binds the fields directly and writes each one as an XML attribute, with
 * isFinal exposed under the name final.
 */
package com.soldara.raven.rest.api.v1.settings.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestStatusSettingBean {

    /**
     * TestRunStatus ID on the system.
     */
    @XmlAttribute
    private Integer id;


    /**
     * Sequence of testStatus returned in the list
     *
     */
    @XmlAttribute
    private Integer rank;

    /**
     * name of status
     *
     */
    @XmlAttribute
    private String name;

    /**
     * Description of the status
     *
     */
    @XmlAttribute
    private String description;

    /**
     * Color for the status
     *
     */
    @XmlAttribute
    private String color;

    /**
     * Is this status final
     *
     */
    @XmlAttribute(name = "final")
    private Boolean isFinal;

    /**
     * Status correspondent in the Requirement
     *
     */
    @XmlAttribute
    private String requirementStatusName;

    /**
     * The no-argument constructor lets JAXB create an instance before it sets the fields.
     */
    public TestStatusSettingBean() {

    }

    /**
     * Stores every argument as given without checks, so any of them may be null; SettingsResource
     * passes the list index as rank and an empty string when there is no requirement status.
     */
    public TestStatusSettingBean(Integer id, Integer rank, String name, String description, String color, Boolean isFinal, String requirementStatusName) {
        this.id = id;
        this.rank = rank;
        this.name = name;
        this.description = description;
        this.color = color;
        this.isFinal = isFinal;
        this.requirementStatusName = requirementStatusName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * These methods are the accessors for isFinal; because access is by field, the serialized name
     * final comes from the field's annotation, not from these method names.
     */
    public Boolean getFinal() {
        return isFinal;
    }

    public void setFinal(Boolean isFinal) {
        this.isFinal = isFinal;
    }

    public String getRequirementStatusName() {
        return requirementStatusName;
    }

    public void setRequirementStatusName(String requirementStatusName) {
        this.requirementStatusName = requirementStatusName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
