/*
 * Carries a pair of date values, begin and end, together with the ids of the two custom fields
 * they relate to, as a JAXB root element named testPlanDates. All four values are plain strings,
 * so no parsing or date checking happens here. FIELD access makes JAXB read and write the fields
 * directly, and each element takes its field's name.
 */
package com.soldara.raven.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Used in returning custom fields values
 */
@XmlRootElement(name = "testPlanDates")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanDateBean {

    @XmlElement
    private String begin;

    @XmlElement
    private String end;

    @XmlElement
    private String startCustomFieldId;

    @XmlElement
    private String endCustomFieldId;

    /**
     * JAXB needs this no-argument constructor to create the bean before it fills the fields on
     * unmarshalling.
     */
    public TestPlanDateBean() {
    }

    public TestPlanDateBean(String begin, String end, String startCustomFieldId, String endCustomFieldId) {
        this.begin = begin;
        this.end = end;
        this.startCustomFieldId = startCustomFieldId;
        this.endCustomFieldId = endCustomFieldId;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStartCustomFieldId() {
        return startCustomFieldId;
    }

    public void setStartCustomFieldId(String startCustomFieldId) {
        this.startCustomFieldId = startCustomFieldId;
    }

    public String getEndCustomFieldId() {
        return endCustomFieldId;
    }

    public void setEndCustomFieldId(String endCustomFieldId) {
        this.endCustomFieldId = endCustomFieldId;
    }
}
