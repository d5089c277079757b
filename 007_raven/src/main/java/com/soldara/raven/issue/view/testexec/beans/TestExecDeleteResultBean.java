package com.soldara.raven.issue.view.testexec.beans;

import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to removing tests from a test execution: its new status bar and the errors.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecDeleteResultBean
{
    /**
     * No getters: JAXB reads the fields directly, and their names become the element names.
     */
    @XmlElement
    private ExecStatusBarBean statusBar;
    @XmlElement
    private List<String> errors;

    public TestExecDeleteResultBean(ExecStatusBarBean statusBar, List<String> errors)
    {
        this.statusBar = statusBar;
        // A null or empty error list writes no errors element.
        this.errors = errors;
    }
}
