package com.soldara.raven.reports.groupedtestruns.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A field test runs can be grouped by, as listed to the gadget, with an optional value of that field
 */
@XmlRootElement(name = "groupingField")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunGroupingFieldBean {

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "label")
    private String label;

    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "value")
    private String value;

    /**
     * JAXB needs a no-argument constructor.
     */
    public TestRunGroupingFieldBean() {
        // JAXB
    }

    /**
     * The type travels as the enum constant's name, e.g. "CUSTOM". The value may be null for a
     * field listed without one. The field must have a type, or this constructor throws.
     */
    public TestRunGroupingFieldBean(GroupingField field, String value) {
        this.id = field.getId();
        this.name = field.getName();
        this.label = field.getLabel();
        this.type = field.getType().name();
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
