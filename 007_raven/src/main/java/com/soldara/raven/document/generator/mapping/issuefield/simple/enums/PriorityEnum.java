/*
 * Names the priority sub-values by lookup string; getByName needs an exact match, so
 * "DescriptionTranslated" maps to DESCRIPTION_TRANSLATED and "Description" maps to DESCRIPTION,
 * and the two are never confused.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum PriorityEnum {

    TRANSLATED("Translated"),
    DESCRIPTION("Description"),
    DESCRIPTION_TRANSLATED("DescriptionTranslated");

    private String name;

    PriorityEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<PriorityEnum> getByName(String name) {
        return Arrays
                .stream(PriorityEnum.values())
                .filter(pe -> pe.getName().equals(name))
                .findFirst();
    }

}
