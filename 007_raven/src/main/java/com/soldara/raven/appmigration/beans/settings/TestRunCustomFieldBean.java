package com.soldara.raven.appmigration.beans.settings;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.customfields.CustomFieldType2;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test run custom field of a project, as migrated: its options, flags and the test types it applies to.
 */
@DoNotObfuscate
public class TestRunCustomFieldBean {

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
     * An entry built with TestRunFieldTestType.forValue(value) has a null type.
     * TestRunFieldTestType does not override equals, so duplicate entries stay in the list.
     */
    @JsonProperty
    private final List<TestRunFieldTestType> testTypes;

    /**
     * Nothing rejects a field that is both required and disabled, or options given for any type.
     */
    public TestRunCustomFieldBean(String id, String name, String description, CustomFieldType2 type, List<String> options, boolean required, boolean disabled, List<TestRunFieldTestType> testTypes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.options = options;
        this.required = required;
        this.disabled = disabled;
        this.testTypes = testTypes;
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

    public List<TestRunFieldTestType> getTestTypes() {
        return testTypes;
    }
}
