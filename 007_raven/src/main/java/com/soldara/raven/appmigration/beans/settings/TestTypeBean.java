package com.soldara.raven.appmigration.beans.settings;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;

import java.util.Objects;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test type option as migrated: its value and its kind (Steps, Gherkin, Unstructured).
 */
@DoNotObfuscate
public class TestTypeBean {

    @JsonProperty
    private final String value;

    @JsonProperty
    private final String type;

    private TestTypeBean(String value, String type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The kind is stored as given and may be null; equals and hashCode tolerate null.
     */
    public static TestTypeBean forValue(String value, String kind) {
        return new TestTypeBean(value, kind);
    }

    /**
     * The kind is the one configured for the option, or None when it has none.
     */
    public static TestTypeBean forValue(Option option) {
        // If the manager component is not available, the lookup returns null, and
        // Optional.ofNullable turns that into the NONE kind. An option the manager cannot resolve
        // also gets NONE.
        String kind = Optional.ofNullable(ComponentAccessor.getOSGiComponentInstanceOfType(CustomTestTypeManager.class))
                .flatMap(manager -> manager.resolveKind(option.getOptionId()))
                .orElse(CustomTestTypeKind.NONE)
                .getValue();
        // The option id is used only to look up the kind. Only the option's value is kept.
        return new TestTypeBean(option.getValue(), kind);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TestTypeBean)) {
            return false;
        }
        TestTypeBean other = (TestTypeBean) o;
        // The same value with two different kinds gives two distinct beans, so both stay in a Set.
        // hashCode must keep using the same two fields.
        return Objects.equals(value, other.value) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, type);
    }
}
