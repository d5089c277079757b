package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

/**
 * A test run custom field memento with its values.
 */
@DoNotObfuscate
public class CustomFieldCMJ {

    /**
     * Each field has both the newer and the older Jackson annotation, so either mapper reads and
     * writes it by field name. No setters are needed.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String fieldId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String type;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean required;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long rank;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<String> values;

    /**
     * For the JSON mappers.
     */
    public CustomFieldCMJ() {}

    /**
     * values is held as given, not copied. rank is a primitive, so it is 0 when the JSON does not
     * set it.
     */
    public CustomFieldCMJ(String fieldId, String name, String type, boolean required, long rank, List<String> values) {
        this.fieldId = fieldId;
        this.name = name;
        this.type = type;
        this.required = required;
        this.rank = rank;
        this.values = values;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public long getRank() {
        return rank;
    }

    public List<String> getValues() {
        return values;
    }
}
