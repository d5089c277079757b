/*
 * Holds one changed field of an activity entry, as the field name with its old and new values as
 * strings. The no-argument constructor leaves all three null for a mapper to fill.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class ActivityItemCMJ {
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String oldValue;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String newValue;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String field;

    public ActivityItemCMJ() {
    }

    public ActivityItemCMJ(String oldValue, String newValue, String field) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.field = field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getField() {
        return field;
    }
}
