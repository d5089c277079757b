package com.soldara.raven.beans;

import java.util.List;

/**
 * Status and project option lists, stored by reference without copying.
 */
public class TestRunFilterBean {
    private List<TestRunStatusBean> statuses;
    private List<RavenProjectBean> projects;

    public TestRunFilterBean(List<TestRunStatusBean> statuses, List<RavenProjectBean> projects) {
        this.statuses = statuses;
        this.projects = projects;
    }

    public List<TestRunStatusBean> getStatuses() {
        return statuses;
    }

    public List<RavenProjectBean> getProjects() {
        return projects;
    }
}
