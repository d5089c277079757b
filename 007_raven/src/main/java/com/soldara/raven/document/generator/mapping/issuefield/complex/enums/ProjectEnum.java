package com.soldara.raven.document.generator.mapping.issuefield.complex.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * Field names that the project mapper accepts, matched by exact, case-sensitive display name.
 */
public enum ProjectEnum {
    ID("Id"),
    KEY("Key"),
    NAME("Name"),
    URL("URL"),
    LEAD("Lead"),
    COMPONENTS("Components"),
    CATEGORY("Category");

    private String name;

    private ProjectEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Finds the enum element for the specified item name.
     * @param  aName The name to be found.
     * @return       The result of the search.
     */
    public static Optional<ProjectEnum> getByName(String aName) {
        // Returns empty for an unknown or null name, because equals on a null argument is false.
        return Arrays.stream(values())
                .filter(pe -> pe.getName().equals(aName))
                .findFirst();
    }
}
