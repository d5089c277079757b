/*
 * Bundles the outcome of associating preconditions with tests: the precondition beans, the test
 * beans and any error messages, marshalled as a result element.
 */
package com.soldara.raven.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPreConditionAssocResultBean {

    /**
     * Without an XmlElementWrapper, each list entry is written as its own repeated element rather
     * than inside one wrapper, and the same holds for errors and tests.
     */
    @XmlElement(name = "precondition")
    private List<TestPreConditionBean> preconditions;

    @XmlElement(name = "errors")
    private List<String> errors;

    @XmlElement(name = "tests")
    private List<TestBean> tests;

    /**
     * Stores the three lists as given, without copying them, so later changes to the caller's
     * lists show in this bean.
     */
    public TestPreConditionAssocResultBean(List<TestPreConditionBean> preconditions, List<TestBean> tests, List<String> errors) {
        this.preconditions = preconditions;
        this.tests = tests;
        this.errors = errors;
    }

    public List<TestPreConditionBean> getPreconditionBean() {
        return preconditions;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<TestBean> getTests() {
        return tests;
    }

    public void setPreconditionBean(List<TestPreConditionBean> preconditions) {
        this.preconditions = preconditions;
    }

    public void setTests(List<TestBean> tests) {
        this.tests = tests;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
