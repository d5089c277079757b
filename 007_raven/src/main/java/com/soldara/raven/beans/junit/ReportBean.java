package com.soldara.raven.beans.junit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Root of a "testsuites" document; each "testsuite" child becomes one TestSuiteBean, in document
 * order.
 */
@XmlRootElement(name = "testsuites")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportBean {
    @XmlElement(name = "testsuite")
    private List<TestSuiteBean> testSuites = new ArrayList<>();

    public List<TestSuiteBean> getTestSuites() {
        return testSuites;
    }

    public void setTestSuites(List<TestSuiteBean> testSuites) {
        this.testSuites = testSuites;
    }
}
