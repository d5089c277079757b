// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.project.Project;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A project in REST answers.
 */
public class ProjectJsonBean {

    private final Long id;
    private final String key;
    private final String name;
    private final String self;

    public ProjectJsonBean(Long id, String key, String name, String self) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.self = self;
    }

    public static Collection<ProjectJsonBean> shortBeans(Collection<Project> projects, JiraBaseUrls urls) {
        List<ProjectJsonBean> beans = new ArrayList<>();
        for (Project project : projects) {
            beans.add(new ProjectJsonBean(project.getId(), project.getKey(), project.getName(),
                    urls.restApi2BaseUrl() + "project/" + project.getId()));
        }
        return beans;
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getSelf() {
        return self;
    }
}
