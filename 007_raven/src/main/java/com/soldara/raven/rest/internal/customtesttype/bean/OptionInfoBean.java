package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * An option in use in a context: its id, value, kind and the projects whose issues use it.
 */
@DoNotObfuscate
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OptionInfoBean {

    /**
     * Serialized from the fields under these names. projectIds is the set given to the
     * constructor, held without copying.
     */
    private final Long id;
    private final String value;
    private final String kind;
    private final Set<Long> projectIds;

    public OptionInfoBean(Long id, String value, String kind, Set<Long> projectIds) {
        this.id = id;
        this.value = value;
        this.kind = kind;
        this.projectIds = projectIds;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getKind() {
        return kind;
    }

    public Set<Long> getProjectIds() {
        return projectIds;
    }
}
