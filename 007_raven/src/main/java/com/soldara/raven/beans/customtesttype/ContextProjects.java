package com.soldara.raven.beans.customtesttype;

/**
 * Project summary within a field context. Every field is boxed and may be null, avatarId included.
 */
public class ContextProjects {
    private Long id;
    private String key;
    private String name;
    private Long avatarId;

    public ContextProjects(Long id, String key, String name, Long avatarId) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.avatarId = avatarId;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Long getAvatarId() {
        return avatarId;
    }
}
