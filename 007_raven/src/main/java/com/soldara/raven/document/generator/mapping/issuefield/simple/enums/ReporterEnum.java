/*
 * Names the reporter sub-values, an id plus user display name, email address, name and groups, by
 * lookup string; getByName scans all five constants with exact equals and returns empty when no
 * string matches.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ReporterEnum {

    ID("Id"),
    USER_DISPLAY_NAME("UserDisplayName"),
    USER_EMAIL_ADDRESS("UserEmailAddress"),
    USER_NAME("UserName"),
    GROUPS("Groups");

    private String name;

    ReporterEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<ReporterEnum> getByName(String name) {
        return Arrays
                .stream(ReporterEnum.values())
                .filter(re -> re.getName().equals(name))
                .findFirst();
    }

}
