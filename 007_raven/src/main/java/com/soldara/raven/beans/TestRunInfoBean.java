package com.soldara.raven.beans;

import java.util.List;

public class TestRunInfoBean {
    private int id;
    private TestRunStatusBean status;
    private String startDate;
    private String finishDate;
    private List<TestRunStatusBean> statuses;
    private String username;
    private String userDisplayName;

    /**
     * Start and finish dates are held as strings, not date objects. The statuses list sits beside
     * the single current status and is stored by reference.
     */
    public TestRunInfoBean(int id, TestRunStatusBean status, String startDate, String finishDate, List<TestRunStatusBean> statuses, String username, String userDisplayName) {
        this.id = id;
        this.status = status;
        this.startDate = startDate;
        this.finishDate = finishDate;
        this.statuses = statuses;
        this.username = username;
        this.userDisplayName = userDisplayName;
    }

    public int getId() {
        return id;
    }

    public TestRunStatusBean getStatus() {
        return status;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public List<TestRunStatusBean> getStatuses() {
        return statuses;
    }

    public String getUsername() {
        return username;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }
}
