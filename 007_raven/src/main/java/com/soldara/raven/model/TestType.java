package com.soldara.raven.model;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of a test, named after the legacy values of the test type field ("Manual",
 * "Cucumber", "Generic"). OTHER stands for any other value and NONE for no value.
 */
public enum TestType {
    /**
     * The legacy name is what getKindByLegacyName matches and what getName, getValue and the other
     * name getters return.
     */
    MANUAL("Manual", CustomTestTypeKind.STEPS),
    CUCUMBER("Cucumber", CustomTestTypeKind.GHERKIN),
    GENERIC("Generic", CustomTestTypeKind.UNSTRUCTURED),
    OTHER("Other", CustomTestTypeKind.UNSTRUCTURED),
    /**
     * NONE is the only type whose kind is NONE; OTHER shares UNSTRUCTURED with GENERIC.
     */
    NONE("None", CustomTestTypeKind.NONE);

    private final String legacyName;
    private final CustomTestTypeKind kind;

    TestType(String legacyName, CustomTestTypeKind kind) {
        this.legacyName = legacyName;
        this.kind = kind;
    }

    /**
     * The type of the test type field option with the given id, read from the option's value; an
     * unknown id gives NONE.
     */
    public static TestType forValue(Long optionId) {
        // A null id, an unknown option or an option without a value all give NONE. A blank value
        // gives NONE and any other unmatched value gives OTHER.
        return Optional.ofNullable(optionId)
                .map(id -> ComponentAccessor.getOptionsManager().findByOptionId(id))
                .map(Option::getValue)
                .map(TestType::getKindByLegacyName)
                .orElse(NONE);
    }

    /**
     * The type an option value stands for.
     */
    public static TestType forValue(String optionValue) {
        return getKindByLegacyName(optionValue);
    }

    /**
     * Matches the legacy name or the constant name, ignoring case. A blank name gives NONE, any
     * other unknown name OTHER.
     */
    public static TestType getKindByLegacyName(String name) {
        if (StringUtils.isBlank(name)) {
            return NONE;
        }
        // Matches "manual", "MANUAL" and "Manual" alike. The literal names "Other" and "None"
        // match OTHER and NONE. The first match in declaration order wins.
        return Stream.of(values())
                .filter(type -> StringUtils.equalsIgnoreCase(type.legacyName, name) || StringUtils.equalsIgnoreCase(type.name(), name))
                .findFirst()
                .orElse(OTHER);
    }

    /**
     * The type a test type field option stands for, from the option's value.
     */
    public static TestType getKindByOptionValue(String optionValue) {
        return getKindByLegacyName(optionValue);
    }

    public String getLegacyName() {
        return legacyName;
    }

    public String getName() {
        return legacyName;
    }

    public String getDisplayName() {
        return legacyName;
    }

    public String getLabel() {
        return legacyName;
    }

    public String getTypeName() {
        return legacyName;
    }

    /**
     * The option value that stands for this type in the test type field.
     */
    public String getValue() {
        return legacyName;
    }

    /**
     * The constant name, for example "CUCUMBER", unlike getName, which returns "Cucumber".
     */
    public String getKey() {
        return name();
    }

    public CustomTestTypeKind getKind() {
        return kind;
    }

    public CustomTestTypeKind getTestKind() {
        return kind;
    }

    /**
     * The field option values that belong to this type; OTHER and NONE have none of their own.
     */
    public List<String> getCustomValues() {
        // A list of one element for MANUAL, CUCUMBER and GENERIC, for example ["Manual"].
        return this == OTHER || this == NONE ? Collections.emptyList() : Collections.singletonList(legacyName);
    }

    public TestType getDescriptor() {
        return this;
    }

    public TestType getDefinition() {
        return this;
    }

    public TestType getType() {
        return this;
    }
}
