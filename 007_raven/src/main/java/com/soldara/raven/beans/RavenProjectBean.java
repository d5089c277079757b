package com.soldara.raven.beans;

import com.atlassian.jira.project.Project;
import java.util.List;

public class RavenProjectBean {
    private String avatar;
    private Long pid;
    private Long avatarId;
    private String name;
    private String key;
    private List<String> versions;
    private String selected;

    public RavenProjectBean(String avatar, Long pid, Long avatarId, String name, String key, List<String> versions, String selected) {
        this.avatar = avatar;
        this.pid = pid;
        this.avatarId = avatarId;
        this.name = name;
        this.key = key;
        this.versions = versions;
        this.selected = selected;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getPid() {
        return pid;
    }

    public Long getAvatarId() {
        return avatarId;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public List<String> getVersions() {
        return versions;
    }

    public String getSelected() {
        return selected;
    }

    /**
     * Avatar file name and avatar id are both null when the project has no avatar. versions and
     * selected are always null from this constructor.
     */
    public RavenProjectBean(Project project) {
        this(project.getAvatar() == null ? null : project.getAvatar().getFileName(), project.getId(),
                project.getAvatar() == null ? null : project.getAvatar().getId(), project.getName(), project.getKey(), null, null);
    }
}
