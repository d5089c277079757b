package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Changes to an existing context, named by its field configuration scheme id.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateContextBean extends CreateContextBean {

    /**
     * The id is the only field added. Name, projects, description and flags come from
     * CreateContextBean and deserialize the same way.
     */
    @JsonProperty
    private Long id;

    public UpdateContextBean() {
    }

    public UpdateContextBean(Long id, String name, Long[] projectIds, boolean testType, String description, boolean global) {
        super(name, projectIds, testType, description, global);
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
