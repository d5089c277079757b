package com.soldara.raven.beans;

import com.atlassian.jira.security.roles.ProjectRole;

public class ProjectRoleBean {
    private Long id;
    private String name;

    /**
     * Leaves id and name null.
     */
    public ProjectRoleBean() {
    }

    public ProjectRoleBean(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * role must not be null. Its id and name are copied.
     */
    public ProjectRoleBean(ProjectRole role) {
        this(role.getId(), role.getName());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
