package com.soldara.raven.document.generator.mapping.xrayfields.simple.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * The fields of the Pre-Condition of a Test that a template can name, as in "PreCondition.Conditions".
 */
public enum PreConditionSimpleEnum {

    PRE_CONDITION("Pre-Condition Type"),
    CONDITIONS("Conditions");

    private final String name;

    PreConditionSimpleEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Case-sensitive lookup by name; empty when nothing matches.
     */
    public static Optional<PreConditionSimpleEnum> getByName(String name) {
        // Null or unknown names give empty. The names are the keys templates use, so renaming one
        // changes which template fields match.
        return Arrays.stream(PreConditionSimpleEnum.values()).filter(e -> e.getName().equals(name)).findFirst();
    }
}
