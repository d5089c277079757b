package com.soldara.raven.beans.customtesttype;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.soldara.raven.model.customtesttype.CustomTestType;
import java.util.List;

/**
 * A field configuration scheme together with the projects and test types it applies to.
 */
public class ContextTestTypeBean {
    private Long id;
    private String name;
    private boolean global;
    private List<ContextProjects> projects;
    private List<CustomTestType> testTypes;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isGlobal() {
        return global;
    }

    public List<ContextProjects> getProjects() {
        return projects;
    }

    public List<CustomTestType> getTestTypes() {
        return testTypes;
    }

    /**
     * scheme must not be null. Only its id and name are kept, and global is taken as given rather
     * than read from the scheme.
     */
    public ContextTestTypeBean(FieldConfigScheme scheme, boolean global, List<ContextProjects> projects, List<CustomTestType> testTypes) {
        this.id = scheme.getId();
        this.name = scheme.getName();
        this.global = global;
        this.projects = projects;
        this.testTypes = testTypes;
    }
}
