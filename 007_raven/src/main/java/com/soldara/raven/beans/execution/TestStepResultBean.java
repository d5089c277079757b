/*
 * Result of one test step as JAXB content: status, comment, defects, evidences and actualResult,
 * written in that order. The constructors cover empty, four-value and five-value creation, the
 * last chaining to the four-value one.
 */
package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB needs propOrder to name every mapped field, so adding a field without listing it makes
 * creating the JAXB context fail; this order, not declaration order, sets the element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"status","comment","defects", "evidences", "actualResult"})
public class TestStepResultBean {

    @XmlElement
    private String status;

    @XmlElement(required = false)
    private String comment;

    @XmlElement(required = false)
    private List<EvidenceBean> evidences;

    @XmlElement(required = false)
    private List<String> defects;

    // Only defects gets an empty list; evidences stays null until set.
    public TestStepResultBean() {
        this.defects = new ArrayList<>();
    }

    public TestStepResultBean(String status, String comment, List<EvidenceBean> evidences, List<String> defects) {
        this.status = status;
        this.comment = comment;
        this.evidences = evidences;
        this.defects = defects;
    }

    // Chains to the four-value constructor, which leaves actualResult null, then sets it.
    public TestStepResultBean(String status, String comment, List<EvidenceBean> evidences, List<String> defects, String actualResult) {
        this(status, comment, evidences, defects);
        this.actualResult = actualResult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<EvidenceBean> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<EvidenceBean> evidences) {
        this.evidences = evidences;
    }

    public List<String> getDefects() {
        return defects;
    }

    public void setDefects(List<String> defects) {
        this.defects = defects;
    }

    @XmlElement(required = false)
    private String actualResult;

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }
}
