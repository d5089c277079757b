/*
 * Carries a project's name, key and avatar ID as a JSON bean, with all three values fixed at
 * construction and returned by plain getters.
 */
package com.soldara.raven.appmigration.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class ProjectBean {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String key;

    @JsonProperty
    private final long avatarId;

    public ProjectBean(String name, String key, long avatarId) {
        this.name = name;
        this.key = key;
        this.avatarId = avatarId;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public long getAvatarId() {
        return avatarId;
    }
}
