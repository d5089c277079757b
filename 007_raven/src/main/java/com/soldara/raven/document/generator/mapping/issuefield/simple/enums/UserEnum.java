/*
 * Names the user sub-values by lookup string. The NAME string is lowercase "name" while the others
 * are capitalised, and getByName is case-sensitive, so only "name" finds it.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum UserEnum {

    DISPLAY_NAME("DisplayName"),
    EMAIL_ADDRESS("EmailAddress"),
    NAME("name");

    private String name;

    UserEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<UserEnum> getByName(String name) {
        return Arrays
                .stream(UserEnum.values())
                .filter(ue -> ue.getName().equals(name))
                .findFirst();
    }

}
