/*
 * Reports the outcome of linking a test execution to a test plan: any error messages, the
 * execution key and the plan summary, serialized by JAXB from its fields.
 */
package com.soldara.raven.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bean to hold data of TestExecToTestPlan operation used for REST serialization.
 *
 */
@XmlRootElement(name ="testexec-to-test")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecToTestPlanResultBean {

    /**
     * Serialized as "errors"; the list reference is kept as passed, without a copy.
     */
    @XmlElement(name = "errors")
    private List<String> errorMessages;

    @XmlElement(name = "testExecKey")
    private String testExecKey;

    @XmlElement(name = "testPlanSummary")
    private String testPlanSummary;

    /**
     * Any of the three values may be null; none is checked.
     */
    public TestExecToTestPlanResultBean(List<String> errorMessages, String testExecKey, String testPlanSummary) {
        this.errorMessages = errorMessages;
        this.testExecKey = testExecKey;
        this.testPlanSummary = testPlanSummary;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public String getTestExecKey() {
        return testExecKey;
    }

    public void setTestExecKey(String testExecKey) {
        this.testExecKey = testExecKey;
    }

    public String getTestPlanSummary() {
        return testPlanSummary;
    }

    public void setTestPlanSummary(String testPlanSummary) {
        this.testPlanSummary = testPlanSummary;
    }
}
