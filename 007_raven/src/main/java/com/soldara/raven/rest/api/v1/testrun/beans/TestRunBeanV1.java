package com.soldara.raven.rest.api.v1.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.api.beans.testrun.TestRunBean;
import com.soldara.raven.rest.api.beans.testrun.TestStepResultWikiBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test run of the v1 API, with its step results as wiki text.
 */
@XmlRootElement(name = "testrun")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunBeanV1 extends TestRunBean {

    /**
     * The copy constructor does not set this field. It stays null until setSteps is called. With
     * field access it is written beside the inherited fields.
     */
    private List<TestStepResultWikiBean> steps;

    public TestRunBeanV1(TestRunBean testRunBean) {
        super(testRunBean);
    }

    public List<TestStepResultWikiBean> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultWikiBean> steps) {
        this.steps = steps;
    }
}
