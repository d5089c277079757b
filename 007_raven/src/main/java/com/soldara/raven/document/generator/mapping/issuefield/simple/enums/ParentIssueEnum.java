/*
 * Names the parent-issue sub-values (description, id, key) by lookup string; getByName scans all
 * three constants and yields an empty Optional for any other or null name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ParentIssueEnum {

    DESCRIPTION("Description"),
    ID("Id"),
    KEY("Key");

    private String name;

    ParentIssueEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<ParentIssueEnum> getByName(String name) {
        return Arrays
                .stream(ParentIssueEnum.values())
                .filter(pie -> pie.getName().equals(name))
                .findFirst();
    }

}
