package com.soldara.raven.reports.groupedtestruns.beans.chartjs;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The test runs shown by the test runs list gadget, with their count.
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunListBean {

    @XmlElement(name = "testRuns")
    private List<TestRunBean> testRuns;

    @XmlElement(name = "total")
    private int total;

    /**
     * JAXB needs a no-argument constructor.
     */
    public TestRunListBean() {
        // total starts at 0 here. On unmarshalling, JAXB sets both fields straight from the XML.
        this.testRuns = new ArrayList<>();
    }

    /**
     * A null list is taken as no runs.
     */
    public TestRunListBean(List<TestRunBean> testRuns) {
        // The given list is stored as is, not copied. total is counted once, here, so later
        // changes to the list do not change it.
        this.testRuns = testRuns == null ? new ArrayList<>() : testRuns;
        this.total = this.testRuns.size();
    }

    public List<TestRunBean> getTestRuns() {
        return testRuns;
    }

    public int getTotal() {
        return total;
    }
}
