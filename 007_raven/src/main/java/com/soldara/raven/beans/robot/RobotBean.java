package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Root element "robot"; each top-level "suite" child becomes one SuiteBean.
 */
@XmlRootElement(name = "robot")
@XmlAccessorType(XmlAccessType.FIELD)
public class RobotBean {
    @XmlElement(name = "suite")
    private List<SuiteBean> suites = new ArrayList<>();

    public List<SuiteBean> getSuites() {
        return suites;
    }

    public void setSuites(List<SuiteBean> suites) {
        this.suites = suites;
    }
}
