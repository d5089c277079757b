package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionalBean {
    /**
     * Each "branch" child becomes one entry, in the order the branches appear.
     */
    @XmlElement(name = "branch")
    private List<BranchBean> branchBeanList = new ArrayList<>();

    public List<BranchBean> getBranchBeanList() {
        return branchBeanList;
    }

    public void setBranchBeanList(List<BranchBean> branchBeanList) {
        this.branchBeanList = branchBeanList;
    }
}
