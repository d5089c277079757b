/*
 * Names the resolution sub-values by lookup string; getByName matches whole strings only, so
 * "Desc" selects DESC and not DESCRIPTION, even though one string is a prefix of the other.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ResolutionEnum {

    TRANSLATED("Translated"),
    DESCRIPTION("Description"),
    DESCRIPTION_TRANSLATED("DescriptionTranslated"),
    DESC("Desc");

    private String name;

    ResolutionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<ResolutionEnum> getByName(String name) {
        return Arrays
                .stream(ResolutionEnum.values())
                .filter(re -> re.getName().equals(name))
                .findFirst();
    }

}
