package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.rest.api.beans.testrun.TestRunBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test run of the v2 API: its step results, or for data-driven runs its parameters or
 * iterations, and its custom fields.
 */
@XmlRootElement(name = "testrun")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunBeanV2 extends TestRunBean {

    /**
     * With field access, renaming any of these fields renames its property in the output.
     */
    private List<TestStepResultBeanV2> steps;
    /**
     * Typed only as List<?>, so the element type is whatever the caller sets. Nothing here checks
     * it.
     */
    private List<?> parameters;
    private List<?> iterations;
    private List<TestRunCustomFieldBean> customFields;

    /**
     * The copy constructor leaves steps, parameters, iterations and custom fields null. Each is
     * set only through its setter.
     */
    public TestRunBeanV2(TestRunBean testRunBean) {
        super(testRunBean);
    }

    public List<TestStepResultBeanV2> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultBeanV2> steps) {
        this.steps = steps;
    }

    public List<?> getParameters() {
        return parameters;
    }

    public void setParameters(List<?> parameters) {
        this.parameters = parameters;
    }

    public List<?> getIterations() {
        return iterations;
    }

    public void setIterations(List<?> iterations) {
        this.iterations = iterations;
    }

    public List<TestRunCustomFieldBean> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<TestRunCustomFieldBean> customFields) {
        this.customFields = customFields;
    }
}
