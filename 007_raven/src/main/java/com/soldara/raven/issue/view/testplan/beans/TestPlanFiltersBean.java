package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The filters of the Test Plan panel, as saved for a Test Plan or offered by default.
 */
@XmlRootElement(name = "filters")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanFiltersBean {
}
