/*
 * Names the fix-version sub-values by lookup string, and getByName returns the first constant
 * whose string equals the argument; since the three strings differ, at most one can match.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum FixVersionsEnum {

    LIST("List"),
    RELEASE_DATE("ReleaseDate"),
    RELEASE_DATE_LIST("ReleaseDateList");

    private String name;

    FixVersionsEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<FixVersionsEnum> getByName(String name) {
        return Arrays
                .stream(FixVersionsEnum.values())
                .filter(fve -> fve.getName().equals(name))
                .findFirst();
    }

}
