package com.soldara.raven.issue.view.testexec.beans;

import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to adding tests to a test execution: its new status bar, how many tests were added and the errors.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestExecAddResultBean
{
    /**
     * No getters: JAXB reads the fields directly, and each field name becomes the element name.
     */
    @XmlElement
    private ExecStatusBarBean statusBar;
    @XmlElement
    private int added;
    @XmlElement
    private List<String> errors;

    public TestExecAddResultBean(ExecStatusBarBean statusBar, int added, List<String> errors)
    {
        this.statusBar = statusBar;
        this.added = added;
        // A null or empty error list writes no errors element at all.
        this.errors = errors;
    }
}
