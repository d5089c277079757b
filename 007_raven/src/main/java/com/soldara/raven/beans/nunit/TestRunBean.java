package com.soldara.raven.beans.nunit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Root element "test-run"; its "test-suite" children fill testSuites in document order.
 */
@XmlRootElement(name = "test-run")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunBean {
    @XmlElement(name = "test-suite")
    private List<TestSuiteBean> testSuites = new ArrayList<>();

    public List<TestSuiteBean> getTestSuites() {
        return testSuites;
    }

    public void setTestSuites(List<TestSuiteBean> testSuites) {
        this.testSuites = testSuites;
    }
}
