/*
 * Carries the result of a bulk execution back as a result element: the updated execution status
 * bar, the affected test beans and any error messages.
 */
package com.soldara.raven.beans;

import com.soldara.raven.issue.view.testexec.beans.TestExecTestBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a bulk execution result.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunBulkExecuteResultBean {

    @XmlElement(name = "statusbar")
    private ExecStatusBarBean statusbar;

    @XmlElement(name = "tests")
    private List<TestExecTestBean> tests;

    @XmlElement(name = "errors")
    private List<String> errors;

    /**
     * Private no-argument constructor for JAXB, which can call it through reflection. Other code
     * must use the three-argument constructor.
     */
    private TestRunBulkExecuteResultBean() {
    }

    /**
     * Constructor
     *
     * @param statusbar The execution status bar bean
     * @param tests     the test beans
     * @param errors    the list of errors that occurred
     */
    public TestRunBulkExecuteResultBean(ExecStatusBarBean statusbar, final List<TestExecTestBean> tests, List<String> errors) {
        this.statusbar = statusbar;
        this.tests = tests;
        // Only errors is copied, so it must not be null, while the tests list is kept as passed.
        // setErrors, by contrast, stores the given list without copying it.
        this.errors = new ArrayList<String>(errors);
    }

    public ExecStatusBarBean getStatusBar() {
        return statusbar;
    }

    public void setStatusBar(ExecStatusBarBean statusbar) {
        this.statusbar = statusbar;
    }

    public List<TestExecTestBean> getTest() {
        return tests;
    }

    public void setTest(List<TestExecTestBean> tests) {
        this.tests = tests;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

}
