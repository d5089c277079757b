/*
 * Names the status sub-values by lookup string, including a transitions count; getByName walks the
 * constants in declaration order and returns the first exact match, or empty for an unknown or
 * null name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum StatusEnum {

    TRANSLATED("Translated"),
    TRANSITIONS_COUNT("TransitionsCount"),
    DESCRIPTION("Description"),
    DESCRIPTION_TRANSLATED("DescriptionTranslated");

    private String name;

    StatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<StatusEnum> getByName(String name) {
        return Arrays
                .stream(StatusEnum.values())
                .filter(se -> se.getName().equals(name))
                .findFirst();
    }

}
