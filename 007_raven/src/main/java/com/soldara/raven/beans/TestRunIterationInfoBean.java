package com.soldara.raven.beans;

import java.util.List;

/**
 * The same status pair as TestRunInfoBean, without the id, dates or user.
 */
public class TestRunIterationInfoBean {
    private TestRunStatusBean status;
    private List<TestRunStatusBean> statuses;

    public TestRunIterationInfoBean(TestRunStatusBean status, List<TestRunStatusBean> statuses) {
        this.status = status;
        this.statuses = statuses;
    }

    public TestRunStatusBean getStatus() {
        return status;
    }

    public List<TestRunStatusBean> getStatuses() {
        return statuses;
    }
}
