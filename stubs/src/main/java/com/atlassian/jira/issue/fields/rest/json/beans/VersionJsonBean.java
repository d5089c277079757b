// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

import com.atlassian.jira.project.version.Version;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A version in REST answers.
 */
public class VersionJsonBean {

    private final Long id;
    private final String name;
    private final String self;

    public VersionJsonBean(Long id, String name, String self) {
        this.id = id;
        this.name = name;
        this.self = self;
    }

    public static Collection<VersionJsonBean> shortBeans(Collection<Version> versions, JiraBaseUrls urls) {
        List<VersionJsonBean> beans = new ArrayList<>();
        for (Version version : versions) {
            beans.add(new VersionJsonBean(version.getId(), version.getName(),
                    urls.restApi2BaseUrl() + "version/" + version.getId()));
        }
        return beans;
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getName() {
        return name;
    }

    public String getSelf() {
        return self;
    }
}
