package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Root of a testng-results document; each suite child becomes one entry of a list that starts
 * empty.
 */
@XmlRootElement(name = "testng-results")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestNgResultsBean {
    @XmlElement(name = "suite")
    private List<SuiteBean> suiteList = new ArrayList<>();

    public List<SuiteBean> getSuiteList() {
        return suiteList;
    }

    public void setSuiteList(List<SuiteBean> suiteList) {
        this.suiteList = suiteList;
    }
}
