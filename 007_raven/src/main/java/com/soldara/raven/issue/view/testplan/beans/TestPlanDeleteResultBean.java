package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestRunStatusBean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to removing tests from a test plan: the plan's overall status and its new status bar.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanDeleteResultBean
{
    /**
     * With field access, JAXB writes these two fields directly; the class has no getters.
     */
    @XmlElement
    private TestRunStatusBean status;
    @XmlElement
    private ExecStatusBarBean statusBar;

    /**
     * Both values are kept as given, and a null one is left out of the marshalled result.
     */
    public TestPlanDeleteResultBean(TestRunStatusBean status, ExecStatusBarBean statusBar)
    {
        this.status = status;
        this.statusBar = statusBar;
    }
}
