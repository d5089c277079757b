package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB bean for one test execution row of a test plan, as the Test Plan panel lists them.
 */
@XmlRootElement(name = "testPlanTestExecEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanTestExecBean {
}
