/*
 * Holds the single attachment sub-value, a count, under the string "Count"; getByName returns it
 * only for that exact, case-sensitive string and empty for anything else, including null.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum AttachmentsEnum {

    COUNT("Count");

    private String name;

    AttachmentsEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<AttachmentsEnum> getByName(String name) {
        return Arrays
                .stream(AttachmentsEnum.values())
                .filter(ae -> ae.getName().equals(name))
                .findFirst();
    }

}
