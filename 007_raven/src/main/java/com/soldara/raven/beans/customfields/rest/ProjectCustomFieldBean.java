package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.model.customfields.CustomFieldType2;
import java.util.List;

/**
 * Project custom field for REST: id, name, description, type, whether required and enabled, and
 * the test types it applies to. The list is held as given.
 */
public class ProjectCustomFieldBean {
    private long id;
    private String name;
    private String description;
    private CustomFieldType2 type;
    private boolean required;
    private boolean enabled;
    private List<String> testTypes;

    public ProjectCustomFieldBean(long id, String name, String description, CustomFieldType2 type, boolean required, boolean enabled, List<String> testTypes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
        this.enabled = enabled;
        this.testTypes = testTypes;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public CustomFieldType2 getType() {
        return type;
    }

    public boolean getRequired() {
        return required;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public List<String> getTestTypes() {
        return testTypes;
    }
}
