/*
 * Names the assignee sub-values a template can request, each bound to a lookup string; getByName
 * matches that string exactly against every constant and returns empty when nothing matches.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum AssigneeEnum {

    USER_DISPLAY_NAME("UserDisplayName"),
    USER_EMAIL_ADDRESS("UserEmailAddress"),
    USER_NAME("UserName"),
    GROUPS("Groups");

    private String name;

    AssigneeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<AssigneeEnum> getByName(String name) {
        return Arrays
                .stream(AssigneeEnum.values())
                .filter(ae -> ae.getName().equals(name))
                .findFirst();
    }

}
