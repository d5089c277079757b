package com.soldara.raven.appmigration.beans.settings;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.customfields.CustomFieldType2;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test step custom field of a project, as migrated: its options and whether it is required or disabled.
 */
@DoNotObfuscate
public class TestStepCustomFieldBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String description;

    @JsonProperty
    private final CustomFieldType2 type;

    /**
     * The options are stored as passed, without a copy.
     */
    @JsonProperty
    private final List<String> options;

    @JsonProperty
    private final boolean required;

    @JsonProperty
    private final boolean disabled;

    /**
     * This has the same fields as TestRunCustomFieldBean minus the test type list. Nothing rejects
     * a field that is both required and disabled.
     */
    public TestStepCustomFieldBean(String id, String name, String description, CustomFieldType2 type, List<String> options, boolean required, boolean disabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.options = options;
        this.required = required;
        this.disabled = disabled;
    }

    public String getId() {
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

    public List<String> getOptions() {
        return options;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
