/*
 * Root of an execution report as a JAXB execution element: an optional testExecutionKey attribute,
 * info, actionName, the addTestsToPlan flag and the test runs. Problems found while reading are
 * gathered in errors beside the mapped data.
 */
package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "execution")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecutionResultBean {


    @XmlAttribute(required = false)
    private String testExecutionKey;

    @XmlElement(required = false)
    private TestExecutionInfoBean info;

    @XmlElement
    private String actionName;

    /**
     * Whether the tests are added to the test plans of the import; null leaves it to the global
     * setting.
     */
    @XmlElement(required = false)
    private Boolean addTestsToPlan;

    /**
     * Has no annotation, but field access still maps it as an element named tests; it starts
     * empty, though setTests can replace it with null.
     */
    private List<TestRunBean> tests = new ArrayList<>();

    /**
     * Problems met while reading the report; not part of the report itself.
     */
    @XmlTransient
    private List<String> errors = new ArrayList<>();

    public String getTestExecutionKey() {
        return testExecutionKey;
    }

    public void setTestExecutionKey(String testExecutionKey) {
        this.testExecutionKey = testExecutionKey;
    }

    /**
     * Returns the Boolean as stored, so callers must handle null; with no setter, only
     * unmarshalling fills it.
     */
    public Boolean isAddTestsToPlan() {
        return addTestsToPlan;
    }

    public TestExecutionInfoBean getInfo() {
        return info;
    }

    public void setInfo(TestExecutionInfoBean info) {
        this.info = info;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public List<TestRunBean> getTests() {
        return tests;
    }

    public void setTests(List<TestRunBean> tests) {
        this.tests = tests;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Appends to the same list getErrors returns, so errors pile up in call order with duplicates
     * kept.
     */
    public void addError(String error) {
        errors.add(error);
    }
}
