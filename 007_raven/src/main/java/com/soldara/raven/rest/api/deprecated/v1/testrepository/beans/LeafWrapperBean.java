/*
 * Wraps a list of tests as a "leaves" XML element, together with a total count that the caller
 * supplies. The total is not derived from the list, so it can count more tests than the list
 * holds.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "leaves")
@XmlAccessorType(XmlAccessType.FIELD)
public class LeafWrapperBean {

    @XmlElement
    private List<LeafRestBean> tests;
    @XmlElement
    private int total;

    /**
     * Stores the passed list itself, not a copy.
     */
    public LeafWrapperBean(List<LeafRestBean> tests,int total) {
        this.tests = tests;
        this.total=total;
    }

    public LeafWrapperBean() {
    }

    public List<LeafRestBean> getTests() {
        return tests;
    }

    public void setTests(List<LeafRestBean> tests) {
        this.tests = tests;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
